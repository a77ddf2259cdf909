// Stand-in for the Kingdee Cosmic platform's algox GroupReduceFunction: turns the rows of one group into result rows given to a Collector.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
