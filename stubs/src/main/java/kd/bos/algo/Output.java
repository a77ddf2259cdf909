// Stand-in for the Kingdee Cosmic platform's algo Output: where a JobSession writes a DataSetX's rows on commit.
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
}
