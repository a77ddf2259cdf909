// Stand-in for the Kingdee Cosmic platform's algo RowFactory: makes a Row from a RowMeta and its values.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {

    private RowFactory() {
    }

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new ArrayRow(rowMeta, values);
    }

    private static final class ArrayRow extends AbstractRow {

        private static final long serialVersionUID = 1L;

        ArrayRow(RowMeta rowMeta, Object[] values) {
            super(rowMeta, values);
        }
    }
}
