/*
 * Turns each row into a carry-forward row for calc's period. Ordinary measures are zeroed, matched
 * calculated measures are rewritten through RowXUtils.safeGet, and unmatched ones are zeroed. Rows
 * whose calculated measures all end at zero are dropped; the rest get a new id and calc's period
 * id. Each input gives zero or one output row, changed in place.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.CalcMeasure;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;
import kd.macc.faf.datasync.exec.util.RowXUtils;

public class ClickHouseOffsetPeriodMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -6528044827391422282L;

    private final DataExecCalculate calc;

    public ClickHouseOffsetPeriodMapFunction(RowMeta rowMeta,
                                             DataExecCalculate dataExecCalculate) {
        setSourceRowMeta(rowMeta);
        this.calc = dataExecCalculate;
        // Resolves calc's column positions against this layout before flatMap reads
        // getOrdinaryMeasureIndex, getPeriodIndex and the measure indexes.
        calc.generateIndex(rowMeta);
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {

        List<Integer> ordinaryMeasureIndex = calc.getOrdinaryMeasureIndex();
        for (Integer measureIndex : ordinaryMeasureIndex) {
            rowX.set(measureIndex, BigDecimal.ZERO);
        }

        List<CalcMeasure> calcMeasures = calc.getCalcMeasureList();
        for (CalcMeasure calcMeasure : calcMeasures) {
            if (calcMeasure.getMatch()) {
                // Matched measures keep their value in this period.
                rowX.set(calcMeasure.getIndex(), RowXUtils.safeGet(rowX, calcMeasure.getIndex()));
            } else {
                rowX.set(calcMeasure.getIndex(), BigDecimal.ZERO);
            }
        }

        // Nothing is emitted for a row with no non-zero calculated measure.
        if (allCalcMeasureIsZero(rowX)) {
            return;
        }

        // The id and period are only set on rows that survive the zero check.
        rowX.set(0, DB.genGlobalLongId());
        rowX.set(calc.getPeriodIndex(), calc.getPeriodId());

        collector.collect(rowX);
    }

    /**
     * True only when every calculated measure is a non-null zero; an empty measure list also gives
     * true.
     */
    private boolean allCalcMeasureIsZero(RowX rowX) {
        List<CalcMeasure> calcMeasures = calc.getCalcMeasureList();
        for (CalcMeasure calcMeasure : calcMeasures) {
            BigDecimal val = rowX.getBigDecimal(calcMeasure.getIndex());
            if (val != null && val.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
