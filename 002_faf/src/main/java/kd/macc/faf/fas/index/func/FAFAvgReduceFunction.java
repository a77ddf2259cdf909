/*
 * Reduces each group of rows to one row holding the group fields plus the arithmetic mean of the
 * aggregate field. The constructor builds the output layout once: the grouper fields, then one
 * BigDecimal column named by the alias. It also records where each group field and the aggregate
 * field sit in the input, so reduce only copies values by index.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.index.IAggregateProcess;

/**
 * 均值reduce
 */
public class FAFAvgReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta newRowMeta;
    private final int aggregateFieldIndex;
    private final int aggregateFieldOldIndex;
    /**
     * Maps each group field's output index to its input index.
     */
    private final Map<Integer, Integer> refmap;

    public FAFAvgReduceFunction(RowMeta rowMeta, IAggregateProcess process, String alias) {
        String[] grouper = process.grouper();
        // One extra slot is left at the end for the alias; grouper fields keep their order and
        // take their data types from the input meta.
        String[] names = Arrays.copyOf(process.grouper(), grouper.length + 1);
        DataType[] types = new DataType[grouper.length + 1];
        for (int i = 0; i < names.length - 1; i++) {
            Field field = rowMeta.getField(names[i]);
            types[i] = field.getDataType();
        }
        names[names.length - 1] = alias;
        types[types.length - 1] = DataType.BigDecimalType;
        newRowMeta = new RowMeta(names, types);
        //指标字段
        aggregateFieldIndex = names.length - 1;
        aggregateFieldOldIndex = rowMeta.getFieldIndex(process.getAggKey());
        //维度字段旧
        refmap = new HashMap<>(grouper.length);
        for (String s : grouper) {
            refmap.put(newRowMeta.getFieldIndex(s), rowMeta.getFieldIndex(s));
        }
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int count = 0;
        //初始化为0 // todo 精度控制
        BigDecimal sum = new BigDecimal("0.00");
        // 新的RowX
        RowX newRowX = new RowX(newRowMeta.getFieldCount());
        RowX initRow = null;
        for (RowX rowX : iterable) {
            count++;
            if (initRow == null) {
                initRow = rowX;
            }
            //对应的值加上sum
            BigDecimal bigDecimal = rowX.getBigDecimal(aggregateFieldOldIndex);
            // Null values add nothing to the sum but still count toward the divisor: values 2,
            // null and 4 give a sum of 6 over a count of 3, an average of 2.0000000000.
            if (bigDecimal != null) {
                sum = sum.add(bigDecimal);
            }
        }
        // An empty group emits no row.
        if (initRow == null) {
            return;
        }
        // Group values are taken from the first row of the group.
        for (Map.Entry<Integer, Integer> entry : refmap.entrySet()) {
            newRowX.set(entry.getKey(), initRow.get(entry.getValue()));
        }
        // todo 精度控制
        BigDecimal avg = sum.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP);
        newRowX.set(aggregateFieldIndex, avg);
        collector.collect(newRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
