// Stand-in for the Kingdee Cosmic platform's algox JoinFunction: makes the result row of a left and a right row that
// joined (either is null where an outer join found no partner).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta leftSourceRowMeta;
    protected RowMeta rightSourceRowMeta;

    public RowMeta getLeftSourceRowMeta() {
        return leftSourceRowMeta;
    }

    public void setLeftSourceRowMeta(RowMeta leftSourceRowMeta) {
        this.leftSourceRowMeta = leftSourceRowMeta;
    }

    public RowMeta getRightSourceRowMeta() {
        return rightSourceRowMeta;
    }

    public void setRightSourceRowMeta(RowMeta rightSourceRowMeta) {
        this.rightSourceRowMeta = rightSourceRowMeta;
    }

    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();

    /** The left RowMeta the function wants its rows in; null for the left DataSetX's own. */
    public RowMeta getAlgoLeftRowMeta() {
        return null;
    }

    /** The right RowMeta the function wants its rows in; null for the right DataSetX's own. */
    public RowMeta getAlgoRightRowMeta() {
        return null;
    }
}
