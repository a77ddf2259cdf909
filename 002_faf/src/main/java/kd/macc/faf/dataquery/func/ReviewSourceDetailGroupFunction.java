/*
 * Reduces one group of review-source detail rows. Rows are split by datastatus into "off" rows and
 * all other rows. Then, depending on the DTO's only-show-process-before flag, the function emits
 * the off rows with their ordinary measures negated, along with the other rows. Rows are collected
 * as their own value arrays, changed in place, and the layout matches the source meta.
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
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.algo.RowProcessor;
import kd.macc.faf.dataquery.dto.FAFReviewSourceDTO;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.exception.ReportDataException;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;

public class ReviewSourceDetailGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 4123391406871994880L;

    private final RowProcessor sourceRowProcessor;

    private final List<String> ordMeasureNumbers;

    private final FAFReviewSourceDTO reviewSourceDTO;

    public ReviewSourceDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure,
        FAFReviewSourceDTO reviewSourceDTO) {
        this.setSourceRowMeta(rowMeta);
        this.sourceRowProcessor = new RowProcessor(rowMeta);
        // Only these ordinary measures are negated; any other column of an off row is emitted as
        // it is.
        this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
        this.reviewSourceDTO = reviewSourceDTO;
    }

    /**
     * 1、对 off 状态的数据，度量取负值后输出
     * 2、如果选了“仅显示该流程之前的单据” ，则必然处理
     * 3、不选 “仅显示该流程之前的单据”，其他状态的数据不存在时返回空
     * 4、存在 off 状态的数据时，其他状态的数据原样一并输出
     */
    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        try {
            List<Row> offDetailRows = new ArrayList<>(1);

            List<Row> otherDetailRows = new ArrayList<>(16);
            while (iter.hasNext()) {
                Row row = iter.next();
                // datastatus is read as a Long; a null value or a failed cast raises an exception,
                // which the catch wraps as ReportDataException.
                Long dataStatus = (Long)sourceRowProcessor.getValue("datastatus", row);
                DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(dataStatus.toString());
                if (dataStatusEnum.isOffDataStatus()) {
                    offDetailRows.add(row);
                } else {
                    otherDetailRows.add(row);
                }
            }

            // When the flag is unset and the group has only off rows, nothing is emitted for the
            // group.
            if (reviewSourceDTO.isOnlyShowProcessBefore() || !CollectionUtils.isEmpty(otherDetailRows)) {
                for (Row row : offDetailRows) {
                    Object[] rowValues = ((AbstractRow)row).values();
                    for (String ordMeasureNum : ordMeasureNumbers) {
                        BigDecimal measureValue = (BigDecimal)sourceRowProcessor.getValue(ordMeasureNum, rowValues);
                        // Null measures stay null instead of being turned into zero.
                        if (measureValue != null) {
                            sourceRowProcessor.updateValue(ordMeasureNum, rowValues, measureValue.negate());
                        }
                    }
                    collector.collect(rowValues);
                }

                // A group with no off rows emits nothing at all, even when the flag is set,
                // because the loop above found nothing to emit and this branch is skipped.
                // Example: one off row with amount 100 and two other rows yields -100 followed by
                // the two other rows unchanged.
                if (!offDetailRows.isEmpty()) {
                    for (Row row : otherDetailRows) {
                        Object[] rowValues = ((AbstractRow)row).values();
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
