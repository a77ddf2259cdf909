/*
 * Reduces one group of rows into its summary row alone, with each ordinary measure replaced by the
 * total of the group's detail rows. Rows whose collectstatus equals the COLLECT code are treated
 * as the summary; all other rows are details. A group emits exactly one row only when it has one
 * summary row and at least one detail row.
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

public class SummarySourceDetailGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = -303791134270927820L;

    private final RowProcessor sourceRowProcessor;

    private final List<String> ordMeasureNumbers;

    public SummarySourceDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure) {
        this.setSourceRowMeta(rowMeta);
        this.sourceRowProcessor = new RowProcessor(rowMeta);
        this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        try {

            List<Row> summaryRows = new ArrayList<>(1);
            List<Row> detailRows = new ArrayList<>(16);
            while (iter.hasNext()) {
                Row row = iter.next();
                Long collectStatus = (Long)sourceRowProcessor.getValue("collectstatus", row);
                // collectstatus is unboxed as a Long, so a null value raises an exception, which
                // the catch wraps as ReportDataException.
                if (FAFCollectStatusEnum.COLLECT.getLongCode() == collectStatus.longValue()) {
                    if (!summaryRows.isEmpty()) {
                        // A second summary row in the same group is rejected; this exception is
                        // also wrapped by the catch below.
                        throw new KDBizException("found more than one summary row");
                    }
                    summaryRows.add(row);
                } else {
                    detailRows.add(row);
                }
            }

            // Groups without a summary row, or with no detail rows, produce no output.
            if (!summaryRows.isEmpty()) {
                if (!detailRows.isEmpty()) {
                    // Totals are kept by position, one per ordinary measure, and each starts as
                    // null before the first addition.
                    BigDecimal[] sumMeasureValues = new BigDecimal[ordMeasureNumbers.size()];
                    for (Row row : detailRows) {
                        for (int i = 0; i < ordMeasureNumbers.size(); i++) {
                            String ordMeasureNum = ordMeasureNumbers.get(i);
                            BigDecimal measureValue = (BigDecimal)sourceRowProcessor.getValue(ordMeasureNum, row);
                            // Example: detail amounts 30 and 70 give a total of 100, which then
                            // replaces the summary row's own amount.
                            sumMeasureValues[i] = NumberUtils.sum(new BigDecimal[] {sumMeasureValues[i], measureValue});
                        }
                    }
                    for (Row row : summaryRows) {
                        Object[] rowValues = ((AbstractRow)row).values();
                        for (int i = 0; i < ordMeasureNumbers.size(); i++) {
                            String ordMeasureNum = ordMeasureNumbers.get(i);
                            // Measure columns not in ordMeasureNumbers keep the summary row's
                            // original values.
                            sourceRowProcessor.updateValue(ordMeasureNum, rowValues, sumMeasureValues[i]);
                        }
                        collector.collect(rowValues);
                    }
                }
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
