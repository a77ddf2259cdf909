/*
 * Reduces each group of rows into one summary row: the first row's values serve as the base, each
 * listed measure from later rows is added into it, and the id field is set to the smallest
 * non-null id in the group. The result keeps the input row layout, and any failure during the
 * reduction is wrapped in a ReportDataException.
 */
package kd.macc.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.macc.faf.algo.RowProcessor;
import kd.macc.faf.exception.ReportDataException;
import kd.macc.faf.util.NumberUtils;

/**
 * @Description 算法：合并成汇总数据
 */
public class CkSummaryDataGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 4123391406871994880L;

    private final RowProcessor sourceRowProcessor;

    /**
     * Names of the measure fields to add up; each must hold BigDecimal values because they are
     * cast before summing.
     */
    private final List<String> sumMeasureNums;

    public CkSummaryDataGroupFunction(RowMeta rowMeta, List<String> sumMeasureNums) {
        this.sourceRowMeta = rowMeta;
        this.sourceRowProcessor = new RowProcessor(sourceRowMeta);
        this.sumMeasureNums = sumMeasureNums;
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        try {
            long minId = Long.MAX_VALUE;
            Object[] rowData = null;
            while (iter.hasNext()) {
                Row row = iter.next();
                // The first row's value array becomes the accumulator and is what gets emitted, so
                // fields not listed in sumMeasureNums keep the first row's values.
                if (rowData == null) {
                    rowData = ((AbstractRow) row).values();
                } else {
                    // 批量合并计算度量字段
                    for (String measureNum : sumMeasureNums) {
                        // Running total plus current value; example: a first row with 10 followed
                        // by rows with 5 and 2 gives 15, then 17.
                        BigDecimal sum = (BigDecimal) sourceRowProcessor.getValue(measureNum, rowData);
                        BigDecimal current = (BigDecimal) sourceRowProcessor.getValue(measureNum, row);
                        sourceRowProcessor.updateValue(measureNum, rowData, NumberUtils.sum(sum, current));
                    }
                }
                // 汇总行取最小id
                Long idValue = (Long) sourceRowProcessor.getValue("id", row);
                if (idValue != null) {
                    minId = Math.min(minId, idValue);
                }
                // Written on every pass, so after the loop id holds the minimum; example: ids 7,
                // null, 3 write 7, 7, then 3. If every id in the group is null, Long.MAX_VALUE is
                // written.
                sourceRowProcessor.updateValue("id", rowData, minId);
            }
            // If the iterator yields no rows, rowData is still null when it is collected.
            collector.collect(rowData);
        } catch (Exception e) {
            throw new ReportDataException(e);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
