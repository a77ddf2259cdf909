/*
 * Static helpers for the data sync run: two read at most one row from the bd_period table through
 * QueryServiceHelper, and two rewrite the measure cells of an algox RowX at positions held by a
 * DataExecCalculate. Each query method closes its DataSet in a finally block, attaching any close
 * failure to the exception already in flight as a suppressed exception. The row methods read cells
 * with RowXUtils.safeGet, so a null cell counts as zero.
 */
package kd.macc.faf.datasync.exec.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasync.exec.data.CalcMeasure;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;

public class DataSyncBusinessServiceHelper {
    /**
     * Returns a map from each requested bd_period field to its value in the period whose id is
     * periodId. An empty set of fields returns at once without querying, and a period id with no
     * row yields an empty map.
     */
    public static Map<String, Object> queryPeriodCalcMap(Set<String> fields, Long periodId) {
        if (fields.isEmpty()) {
            return Collections.emptyMap();
        }
        String selectFields = String.join(",", fields);
        QFilter qFilter = new QFilter("id", "=", periodId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap", "bd_period", selectFields, qFilter.toArray(), null, 1);
        Throwable primaryException = null;

        try {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                Map<String, Object> map = new HashMap(fields.size());

                for (String field : fields) {
                    map.put(field, row.get(field));
                }

                return map;
            }
        } catch (Throwable ex) {
            primaryException = ex;
            throw ex;
        } finally {
            if (dataSet != null) {
                if (primaryException != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeEx) {
                        primaryException.addSuppressed(closeEx);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return Collections.emptyMap();
    }

    /**
     * Finds the largest id below periodId among periods of the given period type: the filter keeps
     * smaller ids, "id desc" sorts them downward and the row limit of 1 keeps the top one. For ids
     * 10, 11 and 12 with periodId 12 it returns 11; with no smaller id it returns null.
     */
    public static Long getOnePrePeriod(Object periodtypeID, Long periodId) {
        QFilter qFilter = (new QFilter("periodtype", "=", periodtypeID)).and("id", "<", periodId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-getOnePrePeriod", "bd_period", "id", qFilter.toArray(), "id desc", 1);
        Throwable primaryException = null;

        try {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                return row.getLong("id");
            }
        } catch (Throwable ex) {
            primaryException = ex;
            throw ex;
        } finally {
            if (dataSet != null) {
                if (primaryException != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeEx) {
                        primaryException.addSuppressed(closeEx);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return null;
    }

    /**
     * Ordinary measures get their null cells replaced by zero. Each calculated measure takes the
     * value at its link index, or zero when the measure is matched, its dimensionattrnb is blank
     * and isPltype0 is false for the row's account id.
     */
    public static void calcRowX(RowX row, DataExecCalculate calc) {
        List<Integer> ordinaryMeasureIndex = calc.getOrdinaryMeasureIndex();

        for (Integer index : ordinaryMeasureIndex) {
            row.set(index, RowXUtils.safeGet(row, index));
        }

        List<CalcMeasure> calcMeasureList = calc.getCalcMeasureList();

        for (CalcMeasure calcMeasure : calcMeasureList) {
            BigDecimal val = RowXUtils.safeGet(row, calcMeasure.getLinkIndex());
            if (calcMeasure.getMatch() && StringUtils.isBlank(calcMeasure.getDimensionattrnb()) && !calc.isPltype0(row.getLong(calc.getAccountIndex()))) {
                val = BigDecimal.ZERO;
            }

            row.set(calcMeasure.getIndex(), val);
        }

    }

    /**
     * Calculated measures are filled before the ordinary loop, so a link pointing at an ordinary
     * measure is read before that cell is negated; swapping the loops would give the calculated
     * cell the original sign. The zero rule here does not check getMatch, unlike calcRowX.
     */
    public static void negateRowX(RowX row, DataExecCalculate calc) {
        if (calc.getCalc()) {
            List<CalcMeasure> calcMeasureList = calc.getCalcMeasureList();

            for (CalcMeasure calcMeasure : calcMeasureList) {
                if (StringUtils.isBlank(calcMeasure.getDimensionattrnb()) && !calc.isPltype0(row.getLong(calc.getAccountIndex()))) {
                    row.set(calcMeasure.getIndex(), BigDecimal.ZERO);
                } else {
                    row.set(calcMeasure.getIndex(), RowXUtils.safeGet(row, calcMeasure.getLinkIndex()).negate());
                }
            }
        }

        List<Integer> ordinaryMeasureIndex = calc.getOrdinaryMeasureIndex();

        for (Integer index : ordinaryMeasureIndex) {
            row.set(index, RowXUtils.safeGet(row, index).negate());
        }

    }
}
