/*
 * Splits each group of rows into its detail rows plus one added summary row. Every detail row is
 * emitted with its summaryid column set to an id generated once per group. A copy of the group's
 * first row becomes the summary row: column 0 holds that same id, summaryid is 1, and each measure
 * column holds the group total. The constructor resolves all column indexes once, and the result
 * layout is the input layout unchanged.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

public class SyncDataToSumGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    /**
     * Positions of the measure columns that are summed per group, in the order the measure names
     * were given.
     */
    private final List<Integer> orginalMeasureIndex;
    private final int summaryIdIndex;
    private final int operationstatusIndex;
    private final int collectstatusIndex;

    public SyncDataToSumGroupReduceFunction(RowMeta rowMeta, List<String> ordinaryMeasure) {
        this.rowMeta = rowMeta;
        this.orginalMeasureIndex = new ArrayList<>(ordinaryMeasure.size());
        for (String omNumber : ordinaryMeasure) {
            this.orginalMeasureIndex.add(rowMeta.getFieldIndex(omNumber));
        }
        this.summaryIdIndex = rowMeta.getFieldIndex("summaryid");
        this.operationstatusIndex = rowMeta.getFieldIndex("operationstatus");
        this.collectstatusIndex = rowMeta.getFieldIndex("collectstatus");
    }

    /**
     * 通过行号汇总数据到【汇总ID】
     *
     * @param iterable 数据源
     * @param collector 返回值，一个返回值对应一笔数据库记录
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<Integer, BigDecimal> calMap = new HashMap<>();
        RowX sumRowX = null;

        // One id per group, so every detail row and its summary row can be linked: detail rows
        // store it in summaryid, and the summary row stores it in column 0.
        long summaryId = DB.genGlobalLongId();
        for (RowX row : iterable) {
            if (sumRowX == null) {
                // 取第 1 笔数据做预设数据使用
                sumRowX = row.copy();
                sumRowX.set(0, summaryId);
                // 设置为汇总行
                sumRowX.set(summaryIdIndex, 1L);
            }
            // 循环中设置明细行的汇总ID
            row.set(summaryIdIndex, summaryId);
            // 收集组中明细行
            collector.collect(row);
            // 通过行号汇总数据
            for (Integer index : orginalMeasureIndex) {
                BigDecimal bigDecimal = row.getBigDecimal(index);
                // A null value adds nothing, and a column that is null in every row still ends up
                // as zero, because the total defaults to zero further down.
                if (bigDecimal == null) {
                    continue;
                }
                // Running total per column index, e.g. values 10, null and 2.5 give 12.5.
                BigDecimal orDefault = calMap.getOrDefault(index, BigDecimal.ZERO);
                calMap.put(index, orDefault.add(bigDecimal));
            }
        }
        // An empty group emits nothing at all, not even a summary row.
        if (sumRowX == null) {
            return;
        }
        for (Integer index : orginalMeasureIndex) {
            BigDecimal orDefault = calMap.getOrDefault(index, BigDecimal.ZERO);
            sumRowX.set(index, orDefault);
        }
        // Only the summary row gets these two status values, while detail rows keep whatever
        // values they came in with.
        sumRowX.set(operationstatusIndex, 0L);
        sumRowX.set(collectstatusIndex, 1L);
        // 归并(合并组)后，收集生成行(仅有一行数据)
        collector.collect(sumRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
