/*
 * Combines a left row and a right row into one row for a join on leading key fields. The output
 * holds all left fields, followed by the right fields that come after its key fields, so both
 * inputs must put the on fields first and in the same order. Key values come from the left row
 * unless it has none, so rows missing one side still keep their keys.
 */
package kd.macc.faf.fas.index.func;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 口径关联
 */
public class FAFJoinFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final String[] onfields;
    private final int leftCount;
    private final int newLength;

    public FAFJoinFunction(RowMeta left, RowMeta right, String[] onfields) {
        super.setLeftSourceRowMeta(left);
        super.setRightSourceRowMeta(right);
        this.onfields = onfields;
        this.leftCount = left.getFieldCount();
        int rightCount = right.getFieldCount();
        // With 4 left fields, 3 right fields and 1 on field, the result has 6 fields, and right
        // fields 1 and 2 go to positions 4 and 5.
        this.newLength = leftCount + rightCount - onfields.length;
        // join后字段：左+右(-on字段)
        Field[] newFields = Arrays.copyOf(left.getFields(), newLength);
        for (int i = leftCount; i < newLength; i++) {
            newFields[i] = right.getField(i - leftCount + onfields.length).copy();
        }
        this.resultRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX join(RowX leftRow, RowX rightRow) {
        RowX newRowX = new RowX(newLength);
        // left on
        for (int i = 0; i < onfields.length; i++) {
            // safeGet returns null for a null row, such as an unmatched side.
            Object left = safeGet(leftRow, i);
            Object right = safeGet(rightRow, i);
            newRowX.set(i, left != null ? left : right);
        }
        // left
        for (int i = onfields.length; i < leftCount; i++) {
            newRowX.set(i, safeGet(leftRow, i));
        }
        // right
        for (int i = leftCount; i < newLength; i++) {
            newRowX.set(i, safeGet(rightRow, i - leftCount + onfields.length));
        }
        return newRowX;
    }

    /**
     * 空安全取字段值
     *
     * @param rowX RowX
     * @param i    字段下标
     * @return 字段值
     */
    public Object safeGet(RowX rowX, int i) {
        return rowX != null ? rowX.get(i) : null;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public RowMeta getAlgoLeftRowMeta() {
        return null;
    }

    @Override
    public RowMeta getAlgoRightRowMeta() {
        return null;
    }
}
