// Stand-in for the Kingdee Cosmic platform's DistinctSelectCommandInfo: an OLAP select of distinct dimension member tuples.
package kd.bos.olap.dataSources;

public class DistinctSelectCommandInfo extends SelectCommandInfo {

    @Override
    public boolean isDistinct() {
        return true;
    }
}
