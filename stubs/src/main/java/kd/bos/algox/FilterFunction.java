// Stand-in for the Kingdee Cosmic platform's algox FilterFunction: keeps the rows of a DataSetX it is true for.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract boolean test(RowX row);
}
