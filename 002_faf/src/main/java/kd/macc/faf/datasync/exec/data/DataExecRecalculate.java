/*
 * Prepares a recalculation for one period and one set of orgs. It builds ORM inputs that read the
 * model's entity for the current period and for the previous period, filtered by org. It also
 * builds a DataExecCalculate whose measures are copies marked matched or not by comparing
 * bd_period attribute values between the two periods. The previous period id is looked up from
 * bd_period on first use and cached.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataExecRecalculate implements Serializable {

    private static final long serialVersionUID = -5971658458878080379L;

    private DataSyncModel model;

    private DataRecalculateParam param;

    /**
     * A null value means either not yet looked up or not found; in the second case every call
     * queries again.
     */
    private Long prePeriodId;

    public DataExecRecalculate(DynamicObject model, DataRecalculateParam param) {
        this(new DataSyncModel(model), param);
    }

    public DataExecRecalculate(DataSyncModel model, DataRecalculateParam param) {
        this.model = model;
        this.param = param;
    }

    public Input getCurrPeriodSumInput() {
        QFilter orgQFilter = getOrgQFilter();
        QFilter periodQFilter = getPeriodQFilter(param.getPeriodId());
        return new OrmInput("faf.recalc.currperiod.input", model.getEntitynumber(), model.getSelectFields(), new QFilter[]{orgQFilter, periodQFilter});
    }

    public Input getPrevPeriodSumInput() {
        QFilter orgQFilter = getOrgQFilter();
        QFilter periodQFilter = getPeriodQFilter(getPrePeriodId());
        return new OrmInput("faf.recalc.prevperiod.input", model.getEntitynumber(), model.getSelectFields(), new QFilter[]{orgQFilter, periodQFilter});
    }

    private QFilter getOrgQFilter() {
        return new QFilter(model.getOrgNumber(), "in", param.getOrgIdSet());
    }

    private QFilter getPeriodQFilter(Long periodId) {
        if (periodId == null) {
            // A missing period id gives a filter that matches nothing, so the previous-period
            // input is empty when no previous period exists.
            return QFilter.of("1=0");
        }
        return new QFilter(model.getPeriodNumber(), "=", periodId);
    }

    private Long getPrePeriodId() {
        if (prePeriodId == null) {
            prePeriodId = getOnePrePeriod(param.getPeriodId());
        }
        return prePeriodId;
    }

    /**
     * Returns null, without querying, when the model has no calc measures. Otherwise it takes the
     * largest bd_period id below periodId within the same period type. For example, ids 101, 102
     * and 103 with current 103 give 102.
     */
    private Long getOnePrePeriod(Long periodId) {
        List<CalcMeasure> cml = model.getCalcMeasureList();
        if (cml == null || cml.isEmpty()) {
            return null;
        }

        Object periodtypeID = model.getPeriodtypeID();
        QFilter qFilter = new QFilter("periodtype", "=", periodtypeID).and("id", "<", periodId);

        // try-with-resources closes the DataSet, including on the early return.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-getOnePrePeriod", "bd_period", "id", qFilter.toArray(), "id desc", 1)) {
            Iterator<Row> iterator = dataSet.iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            return iterator.next().getLong("id");
        }
    }

    public DataExecCalculate buildDataExecCalculate() {

        DataExecCalculate dataExecCalculate = new DataExecCalculate();
        dataExecCalculate.setAccountNumber(model.getAccountFieldNumber());
        dataExecCalculate.setPeriodNumber(model.getPeriodNumber());
        dataExecCalculate.setPeriodId(param.getPeriodId());
        dataExecCalculate.setOrdinaryMeasure(model.getOrdinaryMeasure());

        // Works on copies, so the match results set below do not change the model's own measure
        // list.
        List<CalcMeasure> calcMeasures = getCalcMeasureList();

        // 比对维度属性
        Set<String> fieldSet = calcMeasures.stream().map(CalcMeasure::getDimensionattrnb).flatMap(s -> Arrays.stream(s.split(",")))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        // One query per period reads every attribute any measure compares. For example, measures
        // with "a,b" and "b,c" give the fields a, b and c.
        Map<String, Object> currMap = queryPeriodCalcMap(fieldSet, param.getPeriodId());
        Map<String, Object> prevMap = queryPeriodCalcMap(fieldSet, getPrePeriodId());

        // Each copy is evaluated against both maps before it is added.
        for (CalcMeasure c : calcMeasures) {
            c.calc(currMap, prevMap);
            dataExecCalculate.getCalcMeasureList().add(c);
        }
        // 存在未配置维度属性的成员时，查询损益类科目集合
        if (haveBlankDimensionattrnb(calcMeasures)) {
            // Accounts are loaded only when some measure has no attributes; otherwise
            // getPltype0Set returns an empty set.
            dataExecCalculate.setPltype0Set(model.queryAccountPltype0Set());
        }

        return dataExecCalculate;
    }

    private List<CalcMeasure> getCalcMeasureList() {
        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();
        return calcMeasures.stream().map(CalcMeasure::new).collect(Collectors.toList());
    }

    private Map<String, Object> queryPeriodCalcMap(Set<String> set, Long periodId) {
        // With no attributes to compare, no query is run.
        if (set.isEmpty()) {
            return Collections.emptyMap();
        }
        String selectFields = String.join(",", set);
        QFilter qFilter = new QFilter("id", "=", periodId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap", "bd_period", selectFields, qFilter.toArray(), null, 1)) {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                Map<String, Object> map = new HashMap<>(set.size());
                for (String field : set) {
                    map.put(field, row.get(field));
                }
                return map;
            }
        }
        // When no period row is found, an empty map is returned, so calc compares nulls on both
        // sides.
        return Collections.emptyMap();
    }

    /**
     * True as soon as one measure has a null or blank attribute list.
     */
    private boolean haveBlankDimensionattrnb(List<CalcMeasure> rm) {
        for (CalcMeasure calcMeasure : rm) {
            if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())) {
                return true;
            }
        }
        return false;
    }

    public DataSyncModel getModel() {
        return model;
    }

    public DataRecalculateParam getParam() {
        return param;
    }
}
