// Stand-in for the Kingdee Cosmic platform's algox FlatMapFunction: maps each row of a DataSetX to any number of rows given to a Collector.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
