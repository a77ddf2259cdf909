// Stand-in for the Kingdee Cosmic platform's algo MapFunction: maps each row of a DataSet to the values of a new row.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    /** The new row's values, laid out by getResultRowMeta(). */
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
