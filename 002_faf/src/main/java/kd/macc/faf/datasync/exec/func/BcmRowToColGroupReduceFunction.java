/*
 * Pivots each group of rows into one row. In each input row the member combination selects a
 * measure column, and the amount in the last input column is added to that measure. The output
 * layout is the importDimension columns as strings, followed by one BigDecimal column per
 * rowTocolMap entry. index_membersToMeasure maps each comma-joined member combination to its
 * output column. reduce copies the dimensions from the group's first row and sums the amounts per
 * combination into a single result row.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;

/**
 * Bcm数据拉取专用的行专列函数
 *
 */
public class BcmRowToColGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -7359079388392647512L;

    private final RowMeta resultRowMeta;

    /**
     * Input positions of the member columns, taken from the key order of the first rowTocolMap
     * key; the joined text built in reduce only matches when every key map yields its values in
     * that same order.
     */
    private final List<Integer> index_dimensionCols;
    /**
     * Key is the member values joined with commas, for example values 1001 and A give "1001,A";
     * the value is the output column index.
     */
    private final Map<String, Integer> index_membersToMeasure;
    //金额取源数据的最后一列
    private final int index_F_Money;

    private final Map<Integer, Integer> dimensionIndexMap;

    /**
     *
     * @param importDimension 导入的维度列
     * @param rowTocolMap 成员组合与目标度量列的对应关系
     */
    public BcmRowToColGroupReduceFunction(RowMeta rowMeta, String[] importDimension,
                                          Map<Map<String, String>, String> rowTocolMap) {

        // Maps output position i to the input position of importDimension[i], so the first group
        // row can be copied by index.
        dimensionIndexMap = new HashMap<>(importDimension.length);

        index_F_Money = rowMeta.getFieldCount() - 1;

        List<Field> list = new ArrayList<>(importDimension.length + rowTocolMap.size());

        for (int i = 0; i < importDimension.length; i++) {
            list.add(new Field(importDimension[i], DataType.StringType));
            dimensionIndexMap.put(i, rowMeta.getFieldIndex(importDimension[i], true));
        }

        index_membersToMeasure = new HashMap<>(rowTocolMap.size());
        // Starts at the last dimension column so the pre-increment below lands on the first
        // measure column: with 2 import dimensions indexPos starts at 1 and the first measure goes
        // to 2.
        int indexPos = list.size() - 1;
        Set<Map.Entry<Map<String, String>, String>> entries = rowTocolMap.entrySet();
        for (Map.Entry<Map<String, String>, String> entry : entries) {
            list.add(new Field(entry.getValue(), DataType.BigDecimalType));
            String collect = String.join(",", entry.getKey().values());
            index_membersToMeasure.put(collect, ++indexPos);
        }

        //获取维度列的索引
        Set<Map<String, String>> maps = rowTocolMap.keySet();
        Iterator<Map<String, String>> iterator = maps.iterator();
        // An empty rowTocolMap throws here, because no member columns can be derived from it.
        if (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            index_dimensionCols = next.keySet().stream()
                    .map(rowMeta::getFieldIndex)
                    .collect(Collectors.toList());
        } else {
            throw new KDBizException("BcmRowToColGroupReduceFunction rowTocolMap mistake:" + rowTocolMap);
        }

        resultRowMeta = new RowMeta(list.toArray(new Field[0]));
    }

    /**
     * 行转列：按成员组合把金额累加到对应的度量列
     *
     * @param rows
     * @param out
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        //每组只生成一行结果
        RowX rowX = null;

        for (RowX row : rows) {

            // The result row is created and its dimension columns filled from the group's first
            // row only; later rows just add amounts.
            if (rowX == null) {
                rowX = new RowX(resultRowMeta.getFieldCount());
                Object[] values = row.values();
                Set<Map.Entry<Integer, Integer>> entries = dimensionIndexMap.entrySet();
                for (Map.Entry<Integer, Integer> entry :  entries) {
                    rowX.set(entry.getKey(),values[entry.getValue()]);
                }
            }

            // Builds the same comma-joined key from this row's member columns to find the target
            // measure column.
            String collect = index_dimensionCols.stream().map(row::getString).collect(Collectors.joining(","));

            Integer measureIndex = index_membersToMeasure.get(collect);
            // safeGet treats a column not yet written as zero, so amounts 10 and 5 with the same
            // combination end as 15.
            rowX.set(measureIndex, safeGet(rowX, measureIndex).add(row.getBigDecimal(index_F_Money)));
        }
        // Emits one row per group, after all of its rows are summed.
        out.collect(rowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    //rowX 取出来一定为空为0，所以这里加一个判断
    private BigDecimal safeGet(RowX row, Integer index) {
        if (row == null) {
            return BigDecimal.ZERO;
        }

        BigDecimal val = row.getBigDecimal(index);
        if (val == null) {
            val = BigDecimal.ZERO;
        }
        return val;
    }
}
