// Stand-in for the Kingdee Cosmic platform's algo ReduceGroupFunctionWithCollector: turns the rows of one group into
// result rows given to a Collector.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
