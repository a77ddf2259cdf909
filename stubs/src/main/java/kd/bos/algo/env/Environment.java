// Stand-in for the Kingdee Cosmic platform's algo Environment: where DataSets are made (Algo is one).
package kd.bos.algo.env;

public interface Environment {
}
