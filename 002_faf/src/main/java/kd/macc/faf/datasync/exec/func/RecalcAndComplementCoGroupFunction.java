/*
 * For each co-group, the first input holds current-period rows and the second holds
 * previous-period rows. Current rows are recalculated from their linked measures and merged into
 * the row with the largest id. The other current rows are emitted with zeroed calculated measures,
 * and previous-period balances are then added to the surviving row. When the current side is
 * empty, a copy of the summed previous rows is emitted as a new current-period row unless every
 * calculated measure ends at zero. _dbflag is 1 on new rows and 2 on every other emitted row.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.datasync.exec.data.CalcMeasure;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;

/**
 * 重新计算余额，并按上期数据补齐本期缺失的数据
 */
public class RecalcAndComplementCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 7740517448697141361L;

    private final int idIndex;
    private final int periodIndex;

    private final int accountIndex;

    private final int dbFlagIndex;

    private final List<Integer> ordinaryMeasureIndex;

    private final DataExecCalculate calc;

    private final List<CalcMeasure> calcMeasures;

    public RecalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate dataExecCalculate) {
        setSourceRowMeta(rowMeta);
        this.calc = dataExecCalculate;
        this.idIndex = rowMeta.getFieldIndex("id", true);
        this.periodIndex = rowMeta.getFieldIndex(dataExecCalculate.getPeriodNumber(), true);
        this.accountIndex = rowMeta.getFieldIndex(dataExecCalculate.getAccountNumber(), true);
        this.dbFlagIndex = rowMeta.getFieldIndex("_dbflag", true);
        List<String> ordinaryMeasure = dataExecCalculate.getOrdinaryMeasure();
        this.ordinaryMeasureIndex = new ArrayList<>(ordinaryMeasure.size());
        for (String s : ordinaryMeasure) {
            ordinaryMeasureIndex.add(rowMeta.getFieldIndex(s, true));
        }
        this.calcMeasures = dataExecCalculate.getCalcMeasureList();
        // Calculated measures are given the row meta here, once, before coGroup reads their
        // indexes for each row.
        for (CalcMeasure calcMeasure : this.calcMeasures) {
            calcMeasure.setRowMetaIndex(rowMeta);
        }
    }

    @Override
    public void coGroup(Iterable<RowX> iter1, Iterable<RowX> iter2, Collector collector) {
        RowX rowX1 = recalcMeasuresAndCollect(iter1, collector);
        RowX rowX2 = sumRowXCalcMeasures(iter2);

        if (rowX1 == null && rowX2 != null) {
            // 本期数据为空，则按上期数据补齐
            RowX copy = rowX2.copy();
            // Field 0 gets a fresh global id and the period field gets the current period id, so
            // the copy is stored as a separate row; ordinary measures are zeroed so none of the
            // previous period's values carry over.
            copy.set(0, DB.genGlobalLongId());
            copy.set(periodIndex, calc.getPeriodId());
            for (Integer index  : ordinaryMeasureIndex) {
                copy.set(index, BigDecimal.ZERO);
            }
            calcRow(copy, rowX2);
            // After calcRow every calculated measure is non-null, so the copy is dropped only when
            // all of them equal zero.
            if (this.allCalcMeasureIsZero(copy)) {
                // 所有余额都为0，则直接丢弃
            } else {
                copy.set(dbFlagIndex, 1);
                collector.collect(copy);
            }
        }
        if (rowX1 != null) {
            for (CalcMeasure calcMeasure : calcMeasures) {
                // Only matched measures on rows with a dimension attribute or a pltype0 account
                // accumulate the previous period; the others keep the recalculated value. For
                // example, a current value of 8 plus a previous value of 100 gives 108.
                if (calcMeasure.getMatch() && (StringUtils.isNotBlank(calcMeasure.getDimensionattrnb())
                        || calc.isPltype0(rowX1.getLong(accountIndex)))) {
                    int calcMeasureIndex = calcMeasure.getIndex();
                    rowX1.set(calcMeasureIndex, safeGet(rowX1, calcMeasureIndex).add(safeGet(rowX2, calcMeasureIndex)));
                }
            }
            rowX1.set(dbFlagIndex, 2);
            collector.collect(rowX1);
        }
    }

    private boolean allCalcMeasureIsZero(RowX rowX) {
        for (CalcMeasure calcMeasure : this.calcMeasures) {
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
     * Each calculated measure starts from the row's linked field. For a matched measure, the
     * previous value at the measure's own index is added when the measure has a dimension
     * attribute or the account is pltype0; otherwise the value becomes zero. An unmatched measure
     * simply takes the linked value. With preRow null nothing is added, because safeGet treats it
     * as zero.
     */
    private void calcRow(RowX pRow, RowX preRow) {
        for (CalcMeasure calcMeasure : calcMeasures) {
            BigDecimal val = safeGet(pRow, calcMeasure.getLinkIndex());
            if (calcMeasure.getMatch()) {
                if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())
                        && calc.isPltype0(pRow.getLong(accountIndex))) {
                    // 期初
                    val = val.add(safeGet(preRow, calcMeasure.getIndex()));
                } else if (StringUtils.isNotBlank(calcMeasure.getDimensionattrnb())) {
                    val = val.add(safeGet(preRow, calcMeasure.getIndex()));
                } else {
                    // 损益类不累加
                    val = BigDecimal.ZERO;
                }
            }
            pRow.set(calcMeasure.getIndex(), val);
        }
    }

    public BigDecimal safeGet(RowX rowX, Integer index) {
        if (rowX == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal val = rowX.getBigDecimal(index);
        if (val == null) {
            return BigDecimal.ZERO;
        }
        return val;
    }

    private RowX sumRowXCalcMeasures(Iterable<RowX> iterable) {
        List<RowX> rowXList = new ArrayList<>(1);
        for (RowX rowX : iterable) {
            rowXList.add(rowX);
        }
        return sumRowXCalcMeasures(rowXList);
    }

    /**
     * Sums the calculated measures into the first row in place and returns it; all other fields
     * keep the first row's values, and an empty list gives null.
     */
    private RowX sumRowXCalcMeasures(List<RowX> rowXList) {
        if (CollectionUtils.isEmpty(rowXList)) {
            return null;
        }
        RowX first = rowXList.get(0);
        for (int i = 1; i < rowXList.size(); i++) {
            RowX current = rowXList.get(i);
            for (CalcMeasure calcMeasure : this.calcMeasures) {
                int calcMeasureIndex = calcMeasure.getIndex();
                BigDecimal sumValue = safeGet(first,calcMeasureIndex).add(safeGet(current, calcMeasureIndex));
                first.set(calcMeasureIndex, sumValue);
            }
        }
        return first;
    }

    /**
     * @return 返回重新计算后的期初
     */
    private RowX recalcMeasuresAndCollect(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rowXList = new ArrayList<>(1);
        for (RowX rowX : iterable) {
            rowXList.add(rowX);
        }
        if (rowXList.isEmpty()) {
            return null;
        }

        // Sorted by id, descending, so the largest id survives. For example, ids 12 and 10 with
        // recalculated values 3 and 5 leave 8 on row 12, while row 10 is emitted with 0 and flag
        // 2.
        rowXList.sort((o1, o2) -> o2.getLong(this.idIndex).compareTo(o1.getLong(this.idIndex)));
        RowX maxIdRowX = rowXList.get(0);
        calcRow(maxIdRowX, null);
        for (int i = 1; i < rowXList.size(); i++) {
            RowX current = rowXList.get(i);
            calcRow(current, null);
            for (CalcMeasure calcMeasure : this.calcMeasures) {
                int calcMeasureIndex = calcMeasure.getIndex();
                BigDecimal sumValue = safeGet(maxIdRowX,calcMeasureIndex).add(safeGet(current, calcMeasureIndex));
                maxIdRowX.set(calcMeasureIndex, sumValue);
                current.set(calcMeasureIndex, BigDecimal.ZERO);
            }
            current.set(dbFlagIndex, 2);
            collector.collect(current);
        }
        return maxIdRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.getSourceRowMeta();
    }

}
