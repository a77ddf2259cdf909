/*
 * Pivots flex-field dimension values from rows into columns, one output row per group. The output
 * layout is "entryid" followed by one string column per name in dimFlexFields, in the set's
 * iteration order. Each input row is read as entry id, flex field name and value. The value is
 * written into the column named by the second field.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 按分录把弹性域维度值由行转为列
 */
public class DimGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -6953470944993199945L;

    private final RowMeta rowMeta;

    public DimGroupReduceFunction(Set<String> dimFlexFields) {
        List<Field> fields = new ArrayList<>(dimFlexFields.size() + 1);
        fields.add(new Field("entryid", DataType.LongType));

        for (String dimFlexField : dimFlexFields) {
            fields.add(new Field(dimFlexField, DataType.StringType));
        }

        rowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        RowX newRowX = new RowX(rowMeta.getFieldCount());
        for (RowX rowX : rows) {
            // Every row sets the entry id, so the last row of the group decides it.
            newRowX.set(0, rowX.get(0));

            String flexfield = rowX.getString(1);

            // The column is looked up by name for each row; a repeated field name in a group
            // overwrites the earlier value.
            int fieldIndex = rowMeta.getFieldIndex(flexfield);

            newRowX.set(fieldIndex, rowX.get(2));
        }
        out.collect(newRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
