/*
 * Co-groups current-period rows (iter1) with prior-period rows (iter2) and fills calculated
 * measures, which can carry prior values forward. The prior rows are first merged into one by
 * summing calculated measures. When a current row exists, its calculated measures are computed and
 * it is emitted. When only prior data exists, a copy of the prior row becomes a new current-period
 * row with a fresh id and zeroed ordinary measures, and it is emitted unless every calculated
 * measure ends at zero. Only the first iter1 row of a group is used.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.CalcMeasure;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;

public class CalcAndComplementCoGroupFunction extends CoGroupFunction {
    private static final long serialVersionUID = 2495467798521718235L;

    private final int idIndex;
    private final int periodIndex;
    private final int accountIndex;

    /**
     * Ordinary measures are zeroed on complemented rows, so that prior-period amounts are not
     * copied into the new period.
     */
    private final List<Integer> ordinaryMeasureIndex;

    private final DataExecCalculate calc;
    private final List<CalcMeasure> calcMeasures;

    public CalcAndComplementCoGroupFunction(RowMeta rowMeta,
                                            DataExecCalculate dataExecCalculate) {
        setSourceRowMeta(rowMeta);
        this.calc = dataExecCalculate;

        idIndex = rowMeta.getFieldIndex("id", true);
        periodIndex = rowMeta.getFieldIndex(dataExecCalculate.getPeriodNumber(), true);
        accountIndex = rowMeta.getFieldIndex(dataExecCalculate.getAccountNumber(), true);

        List<String> ordinaryMeasure = dataExecCalculate.getOrdinaryMeasure();

        ordinaryMeasureIndex = new ArrayList<>(ordinaryMeasure.size());
        for (String measure : ordinaryMeasure) {
            ordinaryMeasureIndex.add(rowMeta.getFieldIndex(measure, true));
        }

        calcMeasures = dataExecCalculate.getCalcMeasureList();
        for (CalcMeasure calcMeasure : calcMeasures) {
            // Runs for every calculated measure before any group is processed, since calcRow and
            // the sums read getIndex and getLinkIndex from them.
            calcMeasure.setRowMetaIndex(rowMeta);
        }
    }

    @Override
    public void coGroup(Iterable<RowX> iter1, Iterable<RowX> iter2, Collector collector) {
        Iterator<RowX> iterator1 = iter1.iterator();
        Iterator<RowX> iterator2 = iter2.iterator();

        // Only the first current row of the group is used; any further current rows are not
        // emitted.
        RowX rowX1 = iterator1.hasNext() ? iterator1.next() : null;
        // Null when the group has no prior-period rows.
        RowX rowX2 = sumRowXCalcMeasures(iterator2);

        if (rowX1 == null && rowX2 != null) {
            RowX copy = rowX2.copy();
            // Column 0 gets a new global id so the complemented row does not carry the prior row's
            // id, and the period is switched to calc's period.
            copy.set(0, DB.genGlobalLongId());
            copy.set(periodIndex, calc.getPeriodId());

            for (Integer index : ordinaryMeasureIndex) {
                copy.set(index, BigDecimal.ZERO);
            }
            // Link columns are read from the copy, so they still hold prior values unless they are
            // among the ordinary measures zeroed above.
            calcRow(copy, rowX2);

            if (allCalcMeasureIsZero(copy)) {
                //如果都为0则不补充数据
                return;
            }

            collector.collect(copy);
        } else if (rowX1 != null) {
            // rowX2 may be null here; safeGet then adds zero. A group with neither side emits
            // nothing.
            calcRow(rowX1, rowX2);
            collector.collect(rowX1);
        }
    }

    /**
     * True only when every calculated measure is a non-null zero; a null value counts as non-zero,
     * and an empty measure list gives true.
     */
    private boolean allCalcMeasureIsZero(RowX rowX) {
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

    /**
     * Each calculated measure starts from pRow's link column. Matched measures add the prior
     * value: always when dimensionattrnb is set, and only if calc.isPltype0 accepts the row's
     * account when it is blank. Otherwise they reset to zero. Unmatched measures keep the link
     * value, e.g. link 30 plus prior 100 gives 130.
     */
    private void calcRow(RowX pRow, RowX preRow) {
        for (CalcMeasure calcMeasure : calcMeasures) {
            BigDecimal val = safeGet(pRow, calcMeasure.getLinkIndex());
            if (calcMeasure.getMatch()) {
                if (StringUtils.isBlank(calcMeasure.getDimensionattrnb()) && calc.isPltype0(pRow.getLong(accountIndex))) {
                    //无维度属性时按科目类型累加上期数据
                    val = val.add(safeGet(preRow, calcMeasure.getIndex()));
                } else if (StringUtils.isNotBlank(calcMeasure.getDimensionattrnb())) {
                    //有维度属性时累加上期数据
                    val = val.add(safeGet(preRow, calcMeasure.getIndex()));
                } else {
                    // Matched, no dimension attribute, and the account fails isPltype0, so the
                    // measure is zero.
                    val = BigDecimal.ZERO;
                }
            }
            pRow.set(calcMeasure.getIndex(), val);
        }
    }

    //rowX 取出来一定为空为0，所以这里加一个判断
    public BigDecimal safeGet(RowX row, Integer index) {
        if (row == null) {
            return BigDecimal.ZERO;
        }

        BigDecimal val = row.getBigDecimal(index);
        if (val == null) {
            val = BigDecimal.ZERO;
        }
        return val;
    }

    /**
     * Sums calculated measures into the first row, in place. Rows with the same id as the first
     * are skipped, so ids 7, 7, 8 with values 10, 10, 5 give 15.
     */
    private RowX sumRowXCalcMeasures(Iterator<RowX> iterator) {
        if (iterator != null && iterator.hasNext()) {
            RowX first = iterator.next();
            Long firstRowId = first.getLong(idIndex);

            while (iterator.hasNext()) {
                RowX next = iterator.next();
                Long nextRowId = next.getLong(idIndex);
                if (firstRowId.longValue() == nextRowId.longValue()) {
                    continue;
                }
                for (CalcMeasure calcMeasure : calcMeasures) {
                    int calcMeasureIndex = calcMeasure.getIndex();
                    BigDecimal sumValue = safeGet(first, calcMeasureIndex).add(safeGet(next, calcMeasureIndex));
                    first.set(calcMeasureIndex, sumValue);
                }
            }
            return first;
        } else {
            return null;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output layout is the input layout unchanged.
        return getSourceRowMeta();
    }
}
