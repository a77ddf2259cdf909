/*
 * Carries the scope of one data-extraction run: the chosen organisation ids, a time type with
 * either period ids or a date window, the analysis model's organisation and period dimension
 * numbers, a force flag, an execution type, a batch number and a flow log id. The static
 * parseSyncDataParam reads a sync-parameter record, finds the model's organisation and period
 * dimensions, and resolves the time scope through getDateRange, getAnalysisPeriodQFilter or
 * getAccountPeriodQFilter. It then fills a new instance marked as automatic execution. Instance
 * methods turn the stored scope into query filters and id arrays, and the batch number is created
 * once on first request and then reused.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.check.DataCheckRuleExecParams;
import kd.macc.faf.enums.AnalysisPeriodEnum;
import kd.macc.faf.enums.DateRangeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.management.enums.TaskExecTypeEnum;
import kd.macc.faf.util.DateUtil;

/**
 * 取数参数DTO
 */
public class DataExtractingDTO implements Serializable {

    private static final long serialVersionUID = -5283703363117606552L;

    /**
     * getOrgIds and getOrgQFilter read this set without a null check, so it must be set before
     * either is called.
     */
    private Set<Long> orgIdSet;

    /**
     * Code resolved through TimeTypeEnum: PERIOD means periodIdSet applies, DATE means startDate
     * and endDate apply.
     */
    private String timeType;

    /**
     * Inclusive lower bound used by getPeriodQFilter; null leaves that side open.
     */
    private Date startDate;

    /**
     * Exclusive upper bound used by getPeriodQFilter; null leaves that side open.
     */
    private Date endDate;

    /**
     * Entity name of the period base data. parseSyncDataParam finds period ids only for
     * "pa_analysisperiod" or "bd_period", and isRegisterTask is true only for "bd_period".
     */
    private String periodBaseData;

    /**
     * Read only when the time type is PERIOD. parseSyncDataParam adds at most one id, because
     * periodBaseData can match only one of its two branches.
     */
    private Set<Long> periodIdSet;

    /**
     * Number of the model dimension whose necessity code is ORG, as found by parseSyncDataParam.
     */
    private String orgDimNumber;

    private String periodDimNumber;

    private boolean force;

    /**
     * Starts as MANUAL; parseSyncDataParam overrides it with AUTO.
     */
    private String taskExecType = TaskExecTypeEnum.MANUAL.getCode();

    /**
     * 批次号
     */
    private String batchNo;
    
    /**
     * 流程执行记录ID
     */
    private Long nodeLogId = null;

    public DataExtractingDTO(){}

    /**
     * Leaves force false, batchNo null and taskExecType at MANUAL.
     */
    public DataExtractingDTO(Set<Long> orgIdSet, String timeType,
                 Date startDate, Date endDate, String periodBaseData,
                 Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
        this.orgIdSet = orgIdSet;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodBaseData = periodBaseData;
        this.periodIdSet = periodIdSet;
        this.orgDimNumber = orgDimNumber;
        this.periodDimNumber = periodDimNumber;
    }

    /**
     * Builds an automatic-run DTO from a sync-parameter record, with period ids for PERIOD time
     * types and a date window for DATE. For PERIOD, the set is left empty if nothing matches.
     */
    public static DataExtractingDTO parseSyncDataParam(DynamicObject syncParamDynamicObject) {
        // 组织
        DynamicObjectCollection orgColDy = syncParamDynamicObject.getDynamicObjectCollection("org");
        // Duplicate organisation references collapse into one id, because the ids are collected
        // into a Set.
        Set<Long> orgIdSet = orgColDy.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
    	
        String orgDimNumber = null;
        String periodNumber = null;
        // 模型
        Long modelId = syncParamDynamicObject.getLong("model.id");
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        // If several entries carry the same necessity code, the last one wins.
        for (DynamicObject dim : model.getDynamicObjectCollection("dimension_entry")) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }
        String periodBaseData = null;
        // Stays empty for DATE, or when no period matches. getPeriodQFilter then builds an "in"
        // filter over an empty set rather than returning null.
        Set<Long> periodIdSet = new HashSet<>(4);
        Date startDate = null;
        Date endDate = null;
        // 时间类型
        String timeType = syncParamDynamicObject.getString("timetype");
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case PERIOD:
                // 基础资料
                periodBaseData = syncParamDynamicObject.getString("periodbasedata");
                // Looks up the analysis period matching the year, quarter and month from
                // getAnalysisPeriodQFilter, limited to enabled, non-adjustment periods. When that
                // filter is null, nothing is loaded.
                if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    // 核算期间
                    QFilter analysisPeriodFilter = getAnalysisPeriodQFilter(syncParamDynamicObject);
                    QFilter analysisAdjustFilter = new QFilter("isadjust", "=", "0"); // 非调整期间
                    QFilter analysisEnableFilter = new QFilter("enable", "=", "1"); // 有效
                    DynamicObject analysisPeriodDy = analysisPeriodFilter == null ? null : BusinessDataServiceHelper.loadSingleFromCache("pa_analysisperiod", new QFilter[]{analysisPeriodFilter, analysisEnableFilter, analysisAdjustFilter});
                    if (analysisPeriodDy != null) {
                        periodIdSet.add(analysisPeriodDy.getLong("id"));
                    }
                }
                // Reloads the same model record, queries one bd_period row under the model's base
                // filter for the PERIOD dimension to get a period type, then finds the
                // non-adjustment bd_period of that type for the year, quarter and month given by
                // the offset.
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    // 模型的期间维度的期间类型
                    DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
                    QFilter periodTypeQFilter = FAFAnalysisModelHelper.getBaseQFilter(analysisModel, DimensionNecessityEnum.PERIOD.getCode());
                    DynamicObject periodTypeObj = QueryServiceHelper.queryOne("bd_period", "periodtype", periodTypeQFilter.toArray());
                    Long periodTypeId = periodTypeObj == null ? null : periodTypeObj.getLong("periodtype");
                    // 按期间类型过滤
                    QFilter accountPeriodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
                    // 账簿期间
                    QFilter accountPeriodQFilter = getAccountPeriodQFilter(syncParamDynamicObject);
                    QFilter accountAdjustFilter = new QFilter("isadjustperiod", "=", "0"); // 非调整期间
                    DynamicObject accountPeriodDy = periodTypeObj == null || accountPeriodQFilter == null ? null : BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{accountPeriodTypeFilter, accountPeriodQFilter, accountAdjustFilter});
                    if (accountPeriodDy != null) {
                        periodIdSet.add(accountPeriodDy.getLong("id"));
                    }
                }
                break;
            case DATE:
                // Element 0 is the start and element 1 is the end; either may be null.
                Date[] dates = getDateRange(syncParamDynamicObject);
                startDate = dates[0];
                endDate = dates[1];
                break;
        }
        DataExtractingDTO dataExtractingDTO = new DataExtractingDTO();
        dataExtractingDTO.setOrgIdSet(orgIdSet);
        dataExtractingDTO.setTimeType(timeType);
        dataExtractingDTO.setPeriodBaseData(periodBaseData);
        dataExtractingDTO.setPeriodIdSet(periodIdSet);
        dataExtractingDTO.setStartDate(startDate);
        dataExtractingDTO.setEndDate(endDate);
        dataExtractingDTO.setOrgDimNumber(orgDimNumber);
        dataExtractingDTO.setPeriodDimNumber(periodNumber);
        // Overrides the MANUAL default set on the field.
        dataExtractingDTO.setTaskExecType(TaskExecTypeEnum.AUTO.getCode());
        return dataExtractingDTO;
    }

    /**
     * Returns {start, end}, where getPeriodQFilter treats start as inclusive and end as exclusive
     * and a null element leaves that side unbounded. count, range_startdate, range_enddate and
     * date are each read only by the cases that use them.
     */
    public static Date[] getDateRange(DynamicObject syncParamDynamicObject) {
        String dateRange = syncParamDynamicObject.getString("daterange");
        int count = syncParamDynamicObject.getInt("count");
        Date rangeStartDate = syncParamDynamicObject.getDate("range_startdate");
        Date rangeEndDate = syncParamDynamicObject.getDate("range_enddate");
        Date date = syncParamDynamicObject.getDate("date");
        Date startDate = null;
        Date endDate = null;

        // 日期范围
        DateRangeEnum dateRangeEnum = DateRangeEnum.getDateRangeEnum(dateRange);
        // A range with no matching case leaves both bounds null, and getPeriodQFilter then returns
        // null for DATE.
        switch (dateRangeEnum) {
            case OTHER_DAYS:
                // A count of 0 gives the window from today to getNextDay(today, 1), so it covers
                // today. Otherwise the end is today itself, which the exclusive upper bound leaves
                // out.
                if (count == 0){
                    startDate = DateUtil.getCurrentDate();
                    endDate = DateUtil.getNextDay(DateUtil.getCurrentDate(), 1);
                } else {
                    startDate = DateUtil.getLastDay(DateUtil.getCurrentDate(), count);
                    endDate = DateUtil.getCurrentDate();
                }
                break;
            case FEW_DAYS_AGO:
                // This case only sets an end bound, so the start stays open. A count of 0 ends at
                // getNextDay(today, 1); otherwise the offset is count - 1, so a count of 1 passes
                // 0 to getLastDay.
                if (count == 0){
                    endDate = DateUtil.getNextDay(DateUtil.getCurrentDate(), 1);
                } else {
                    endDate = DateUtil.getLastDay(DateUtil.getCurrentDate(), count - 1);
                }
                break;
            case SOME_DAYS:
                startDate = rangeStartDate;
                // The chosen end day is moved one day forward, so the exclusive "<" in
                // getPeriodQFilter still includes that day.
                endDate = DateUtil.getNextDay(rangeEndDate, 1);
                break;
            case EQUAL_DAY:
                // The window covers the single day from date to the next day, which is excluded.
                startDate = date;
                endDate = DateUtil.getNextDay(date, 1);
                break;
            case LARGE_DAY:
                // Starting at the next day leaves the given date itself out; the end stays open.
                startDate = DateUtil.getNextDay(date, 1);
                break;
            case LESS_DAY:
                // As an exclusive upper bound, the given date itself is left out; the start stays
                // open.
                endDate = date;
                break;
        }
        return new Date[]{startDate, endDate};
    }

    /**
     * Checks that the pa_syncdataparam entity metadata has a property named analysisperiodtype, so
     * that getAnalysisPeriodQFilter reads that field only where it exists. The metadata is fetched
     * again on every call.
     */
    public static boolean existAnalysisPeriodType(){
        return MetadataServiceHelper.getDataEntityType("pa_syncdataparam")
                .getProperties().stream()
                .anyMatch(iDataEntityProperty ->
                        "analysisperiodtype".equals(iDataEntityProperty.getName()));
    }

    /**
     * Returns null when the property is missing or empty; otherwise returns an equality filter on
     * year, quarter and month.
     */
    public static QFilter getAnalysisPeriodQFilter(DynamicObject syncParamDynamicObject) {
        if (!existAnalysisPeriodType()){
            return null;
        }
        String analysisPeriod = syncParamDynamicObject.getString("analysisperiodtype");
        if (StringUtils.isEmpty(analysisPeriod)) {
            return null;
        }
        // Parts that a case does not set stay 0 and are still filtered. For example, CUR_QUARTER
        // matches month = 0, CUR_YEAR matches quarter = 0 and month = 0, and the default case
        // matches all three at 0.
        int year = 0;
        int quarter = 0;
        int month = 0;
        // 当前时间
        Date curDate = DateUtil.getCurrentDate();
        AnalysisPeriodEnum analysisPeriodEnum = AnalysisPeriodEnum.getAnalysisPeriodEnum(analysisPeriod);
        switch (analysisPeriodEnum) {
            case CUR_MONTH:
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                month = DateUtil.getMonth(curDate);
                break;
            case LAST_MONTH:
                Date lastMonthDate = DateUtil.getLastMonth(curDate, 1);
                year = DateUtil.getYear(lastMonthDate);
                quarter = DateUtil.getQuarter(lastMonthDate);
                month = DateUtil.getMonth(lastMonthDate);
                break;
            case CUR_QUARTER:
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                break;
            case LAST_QUARTER:
                Date lastQuarterDate = DateUtil.getLastQuarter(curDate, 1);
                year = DateUtil.getYear(lastQuarterDate);
                quarter = DateUtil.getQuarter(lastQuarterDate);
                break;
            case CUR_YEAR:
                year = DateUtil.getYear(curDate);
                break;
            case LAST_YEAR:
                Date lastYearDate = DateUtil.getLastYear(curDate, 1);
                year = DateUtil.getYear(lastYearDate);
                break;
            default:
                break;
        }
        return new QFilter("year", "=", year).and(new QFilter("quarter", "=", quarter)).
                and(new QFilter("month", "=", month));
    }

    /**
     * Returns null when periodoffset is empty. A value that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static QFilter getAccountPeriodQFilter(DynamicObject syncParamDynamicObject) {
        String offSet = syncParamDynamicObject.getString("periodoffset");
        if (StringUtils.isEmpty(offSet)) {
            return null;
        }
        // 当前时间
        Date curDate = DateUtil.getCurrentDate();
        Date lastMonthDate = DateUtil.getLastMonth(curDate, Integer.parseInt(offSet));
        int year = DateUtil.getYear(lastMonthDate);
        int quarter = DateUtil.getQuarter(lastMonthDate);
        int month = DateUtil.getMonth(lastMonthDate);
        // periodnumber is compared with the calendar month of the shifted date, and periodquarter
        // with its quarter.
        return new QFilter("periodyear", "=", year).and(new QFilter("periodquarter", "=", quarter)).
                and(new QFilter("periodnumber", "=", month));
    }

    /**
     * Throws NullPointerException if orgIdSet was never set.
     */
    public Long[] getOrgIds() {
        return orgIdSet.toArray(new Long[]{});
    }

    /**
     * Only PERIOD yields ids; DATE and any other code yield an empty array.
     */
    public Long[] getPeriodIds() {
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case PERIOD:
                return periodIdSet.toArray(new Long[]{});
            case DATE:
            default:
                return new Long[]{};
        }
    }

    public QFilter getOrgQFilter(String orgField) {
        return new QFilter(orgField, "in", orgIdSet);
    }

    /**
     * May return null: for DATE when both bounds are null, and for time types other than PERIOD
     * and DATE. Callers must check the result before combining it with other filters.
     */
    public QFilter getPeriodQFilter(String periodField) {
        QFilter periodFilter = null;
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case PERIOD:
                periodFilter = new QFilter(periodField, "in", periodIdSet);
                break;
            case DATE:
                if (startDate != null && endDate != null) {
                    // Builds a half-open window, start <= field < end, which matches how
                    // getDateRange sets its end bounds.
                    periodFilter = new QFilter(periodField, ">=", startDate).and(new QFilter(periodField, "<", endDate));
                } else if (startDate != null) {
                    periodFilter = new QFilter(periodField, ">=", startDate);
                } else if(endDate != null) {
                    periodFilter = new QFilter(periodField, "<", endDate);
                }
                break;
        }
        return periodFilter;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public void setPeriodBaseData(String periodBaseData) {
        this.periodBaseData = periodBaseData;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public void setOrgDimNumber(String orgDimNumber) {
        this.orgDimNumber = orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public void setPeriodDimNumber(String periodDimNumber) {
        this.periodDimNumber = periodDimNumber;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    /**
     * 是否需要登记任务
     * 规则：仅期间方式且期间基础资料为bd_period时需要
     */
    public boolean isRegisterTask() {
        // The constant's code is compared against the stored value, so a null timeType yields
        // false rather than an exception.
        if (TimeTypeEnum.PERIOD.getCode().equals(getTimeType())) {
            return "bd_period".equals(getPeriodBaseData());
        }
        return false;
    }

    /**
     * 本次取数操作的批次号
     */
    public synchronized String getBatchNo() {
        // The number is taken from a new DataCheckRuleExecParams on the first call. Because the
        // method is synchronized, concurrent first calls still share one number, and every later
        // call returns that same value.
        if (null == batchNo) {
            batchNo  = new DataCheckRuleExecParams().getBatchNo();
        }
        return batchNo;
    }
    
    /**
     * Null unless set, since neither constructor assigns it.
     */
    public Long getNodeLogId() {
        return nodeLogId;
    }
    
    public void setNodeLogId(final Long nodeLogId) {
        this.nodeLogId = nodeLogId;
    }
    
}
