// Stand-in for the Kingdee Cosmic platform's algo FilterFunction: keeps the rows of a DataSet it is true for.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract boolean test(Row row);
}
