// Stand-in for the Kingdee Cosmic platform's algox JoinDataSetX: two DataSetXs joined on the pairs of fields given by
// on(...). As a DataSetX its rows are all left fields then all right fields; withFunc gives the JoinFunction's rows.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.engine.Table;

public class JoinDataSetX extends DataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final Table.JoinKind kind;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, Table.JoinKind kind) {
        super(left.session, bothMeta(left.getRowMeta(), right.getRowMeta()), null);
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    private static RowMeta bothMeta(RowMeta left, RowMeta right) {
        Field[] fields = Arrays.copyOf(left.getFields(), left.getFieldCount() + right.getFieldCount());
        System.arraycopy(right.getFields(), 0, fields, left.getFieldCount(), right.getFieldCount());
        return new RowMeta(fields);
    }

    /** One more pair of fields that must be equal. */
    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    List<Object[]> compute() {
        return left.table().join(right.table(), kind, leftKeys, rightKeys, null, null).rows();
    }

    /** Each joined pair given to the function (null on the side an outer join found no partner for). */
    public DataSetX withFunc(JoinFunction function) {
        if (function.getLeftSourceRowMeta() == null) {
            function.setLeftSourceRowMeta(left.getRowMeta());
        }
        if (function.getRightSourceRowMeta() == null) {
            function.setRightSourceRowMeta(right.getRowMeta());
        }
        RowMeta meta = function.getResultRowMeta();
        RowMeta leftMeta = function.getAlgoLeftRowMeta();
        RowMeta rightMeta = function.getAlgoRightRowMeta();
        return new DataSetX(session, meta, () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[][] pair : left.table().joinPairs(right.table(), kind, leftKeys, rightKeys)) {
                RowX result = function.join(side(pair[0], left.getRowMeta(), leftMeta), side(pair[1], right.getRowMeta(), rightMeta));
                if (result != null) {
                    out.add(typed(meta, result.values()));
                }
            }
            return out;
        });
    }

    /** A side's row (a copy), null when there is none, laid out by the wanted RowMeta when there is one. */
    private static RowX side(Object[] values, RowMeta own, RowMeta wanted) {
        if (values == null) {
            return null;
        }
        if (wanted == null) {
            return new RowX(values.clone());
        }
        Object[] laid = new Object[wanted.getFieldCount()];
        for (int i = 0; i < laid.length; i++) {
            laid[i] = values[own.getFieldIndex(wanted.getField(i).getName())];
        }
        return new RowX(laid);
    }
}
