/*
 * Wraps a bd_period record and finds the period before it, optionally only when that period shares
 * the current year or quarter. Both constructors reject missing input with KDBizException, and the
 * id constructor loads through the business-data cache. The no-argument queryPreviousPeriod does
 * the database lookup; the Set and String overloads call it and then apply the aggregation filter.
 * parsePeriodAggAttr turns a dimension attribute number into one of the aggregation constants
 * those overloads understand.
 */
package kd.macc.faf.model;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdPeriod {
    private static final Log logger = LogFactory.getLog(BdPeriod.class);
    /**
     * These aggregation keys double as field names: PERIOD_AGG_YEAR and PERIOD_AGG_QUARTER are
     * also the period fields the overloads compare.
     */
    public static final String PERIOD_AGG_YEAR = "periodyear";
    public static final String PERIOD_AGG_QUARTER = "periodquarter";
    public static final String PERIOD_AGG_NONE = "periodnone";

    /**
     * Set once in a constructor; the query methods read id, periodtype_id, periodyear and
     * periodquarter from it.
     */
    private DynamicObject period;

    public BdPeriod(DynamicObject period) {
        if(period == null) {
            throw new KDBizException("period is null");
        }
        this.period = period;
    }

    public BdPeriod(Long periodId) {
        if(periodId == null || periodId.longValue() == 0) {
            throw new KDBizException("periodId is null or zero");
        }
        // Any load failure is logged with its cause and rethrown as a KDBizException naming the
        // id, so callers see only the business exception.
        try{
            this.period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        } catch(Exception e) {
            logger.error("load period " + periodId + " error", e);
            throw new KDBizException("periodId " + periodId + "does not exist");
        }
    }

    public DynamicObject queryPreviousPeriod() {
        if (this.period == null) {
            throw new KDBizException("period is null");
        }
        Long periodId = this.period.getLong("id");
        Long periodTypeId = this.period.getLong("periodtype_id");
        // Candidates share this period's type, exclude adjustment periods and have a lower id. The
        // query sorts by number descending and keeps one row, so the result is the
        // highest-numbered such period.
        QFilter qFilter = new QFilter("periodtype", "=", periodTypeId)
                .and("isadjustperiod", "=", "0")
                .and("id", "<", periodId);
        Long previousPeriodId = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryPreviousPeriod", "bd_period", "id", qFilter.toArray(), "number desc", 1)) {
            // With a row limit of 1 the loop runs at most once, and try-with-resources closes the
            // DataSet even when no row comes back.
            for (Iterator iterator = dataSet.iterator(); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                previousPeriodId = row.getLong("id");
                if (previousPeriodId != null) {
                    break;
                }
            }
        }
        // When there is no earlier period the method returns null, and every overload passes that
        // null straight back.
        if (previousPeriodId != null) {
            return BusinessDataServiceHelper.loadSingleFromCache(previousPeriodId, "bd_period");
        }
        return null;
    }

    /**
     * A null or empty set returns null, and "periodnone" returns the previous period
     * unconditionally. Otherwise "periodyear" takes precedence and requires equal periodyear;
     * "periodquarter" is checked only when year is absent. For example, if the set holds both year
     * and quarter and the two periodyear values differ, null is returned without looking at the
     * quarter.
     */
    public DynamicObject queryPreviousPeriod(Set<String> periodAggSet) {
        DynamicObject previousPeriod = this.queryPreviousPeriod();
        if (previousPeriod == null) {
            return null;
        } else if (periodAggSet != null && !periodAggSet.isEmpty()) {
            if (periodAggSet.contains("periodnone")) {
                return previousPeriod;
            } else {
                if (periodAggSet.contains("periodyear")) {
                    if (this.period.getInt("periodyear") == previousPeriod.getInt("periodyear")) {
                        return previousPeriod;
                    }
                } else if (periodAggSet.contains("periodquarter") && this.period.getInt("periodquarter") == previousPeriod.getInt("periodquarter")) {
                    return previousPeriod;
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 查询上一期间
     * @param periodAggAttr  周期聚合类型，如periodnone, periodyear, periodquarter
     * @return 具体期间
     */
    public DynamicObject queryPreviousPeriod(String periodAggAttr) {
        if(StringUtils.isEmpty(periodAggAttr)) {
            return null;
        }
        DynamicObject previousPeriod = this.queryPreviousPeriod();
        if (previousPeriod == null) {
            return null;
        } else{
            // "periodnone" is matched exactly, but year and quarter use contains, so any attribute
            // string containing "periodyear" selects the year rule.
            if(periodAggAttr.equals(PERIOD_AGG_NONE)) {
                return previousPeriod;
            } else {
                if(periodAggAttr.contains(PERIOD_AGG_YEAR)) {
                    if (this.period.getInt("periodyear") == previousPeriod.getInt("periodyear")) {
                        return previousPeriod;
                    }
                } else if(periodAggAttr.contains("periodquarter") && this.period.getInt("periodquarter") == previousPeriod.getInt("periodquarter")) {
                    return previousPeriod;
                }
                // Reached when a year or quarter attribute is given but the compared fields
                // differ, or when the attribute names none of the three keys.
                return null;
            }
        }
    }

    /**
     * 解析dimAttrNumber中周期聚合类型
     */
    public static String parsePeriodAggAttr(String dimAttrNumber){
        // Null or empty means no aggregation. Quarter is tested before year, so a number
        // containing both yields PERIOD_AGG_QUARTER. A number containing neither yields null,
        // which queryPreviousPeriod(String) treats as empty and answers with null.
        if (StringUtils.isEmpty(dimAttrNumber)) {
            return PERIOD_AGG_NONE;
        }
        if (dimAttrNumber.contains(PERIOD_AGG_QUARTER)) {
            return PERIOD_AGG_QUARTER;
        }
        if (dimAttrNumber.contains(PERIOD_AGG_YEAR)) {
            return PERIOD_AGG_YEAR;
        }
        return null;
    }
}
