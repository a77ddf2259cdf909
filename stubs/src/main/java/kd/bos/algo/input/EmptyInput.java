// Stand-in for the Kingdee Cosmic platform's algo EmptyInput: an Input with columns and no rows.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class EmptyInput implements Input {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public EmptyInput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
