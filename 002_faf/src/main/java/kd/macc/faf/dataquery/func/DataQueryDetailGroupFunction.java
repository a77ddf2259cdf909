/*
 * Within each group, splits rows into at most one summary row, identified by the COLLECT collect
 * status, and any number of detail rows, then overwrites each ordinary measure on the summary row
 * with that measure's sum over the detail rows. The summary row is emitted first, followed by the
 * detail rows unchanged, so the output keeps the input layout and row count. A second summary row
 * in one group, or any other failure, ends in a ReportDataException.
 */
package kd.macc.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDBizException;
import kd.macc.faf.algo.RowProcessor;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.exception.ReportDataException;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.faf.util.NumberUtils;

public class DataQueryDetailGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 4123391406871994880L;

    private final RowProcessor sourceRowProcessor;

    /**
     * Only the measures in this list are recomputed; any other field on the summary row keeps its
     * stored value.
     */
    private final List<String> ordMeasureNumbers;

    public DataQueryDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure) {
        setSourceRowMeta(rowMeta);
        this.sourceRowProcessor = new RowProcessor(rowMeta);
        this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        try {
            List<Row> summaryRows = new ArrayList<>(1);
            List<Row> detailRows = new ArrayList<>(16);
            // 按明细和汇总拆分数据
            while (iter.hasNext()) {
                Row row = iter.next();
                Long collectStatus = (Long) sourceRowProcessor.getValue("collectstatus", row);
                if (FAFCollectStatusEnum.COLLECT.getLongCode() == collectStatus) {
                    // A second summary row raises KDBizException, which the catch below wraps into
                    // ReportDataException.
                    if (!summaryRows.isEmpty()) {
                        throw new KDBizException("found more than one summary row");
                    }
                    summaryRows.add(row);
                } else {
                    detailRows.add(row);
                }
            }
            // 从明细行中计算合计值
            BigDecimal[] sumMeasureValues = new BigDecimal[ordMeasureNumbers.size()];
            for (Row row : detailRows) {
                for (int i = 0; i < ordMeasureNumbers.size(); i++) {
                    String ordMeasureNum = ordMeasureNumbers.get(i);
                    BigDecimal measureValue = (BigDecimal) sourceRowProcessor.getValue(ordMeasureNum, row);
                    sumMeasureValues[i] = NumberUtils.sum(sumMeasureValues[i], measureValue);
                }
            }
            // 用明细中计算的合计值更新汇总行，并返回汇总行
            for (Row row : summaryRows) {
                Object[] rowValues = ((AbstractRow) row).values();
                // 批量合并计算度量字段
                for (int i = 0; i < ordMeasureNumbers.size(); i++) {
                    String ordMeasureNum = ordMeasureNumbers.get(i);
                    sourceRowProcessor.updateValue(ordMeasureNum, rowValues, sumMeasureValues[i]);
                }
                // 返回汇总行
                collector.collect(rowValues);
            }
            // 返回明细行
            for (Row row : detailRows) {
                // Detail rows are emitted after the summary row and without any change.
                Object[] rowValues = ((AbstractRow) row).values();
                collector.collect(rowValues);
            }
        } catch (Exception e) {
            throw new ReportDataException(e);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
