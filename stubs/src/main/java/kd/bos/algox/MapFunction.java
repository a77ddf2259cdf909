// Stand-in for the Kingdee Cosmic platform's algox MapFunction: maps each row of a DataSetX to a new row.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
