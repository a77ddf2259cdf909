// Stand-in for the Kingdee Cosmic platform's algox CoGroupFunction: turns the rows of both DataSetXs that share a key into result rows given to a Collector.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
