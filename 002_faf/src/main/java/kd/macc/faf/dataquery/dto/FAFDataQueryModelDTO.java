/*
 * Turns a report query request into what a query against an analysis model's data tables needs:
 * the table to read, the select field list and the filter array. buildOf reads the system, model
 * and data type from the report filter and loads the model once. For each dimension it records the
 * sub-fields to select, and it also lists the measure numbers; a private constructor makes buildOf
 * the only way to get an instance. getQueryTableEntityNumber, getQueryFieldsInfo and
 * getQueryFilter then read that state, and the data type picks summary or detail tables and
 * columns. The map of necessary dimensions is filled lazily on first lookup and then reused.
 */
package kd.macc.faf.dataquery.dto;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.qfilter.QFilterHelper;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;

/**
 * @Description 汇总表查询 DTO
 */
public class FAFDataQueryModelDTO {
    private Long anaSystemId;
    private Long anaModelId;
    // 必要维度：维度必要性类型-->维度 DynamicObject
    Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDynamicObjectMap;
    // 维度字段：维度编号 === 维度字段编码（仅基础资料、辅助资料维度有值）
    private Map<String, List<String>> dimensionNumberFieldNumbersMap;
    // 维度字段：维度编号 === 维度字段名称（仅基础资料、辅助资料维度有值）
    private Map<String, List<String>> dimensionNumberFieldNamesMap;
    // 指标（度量）字段编号
    private List<String> measureNumbers;
    // 报表查询参数信息
    private ReportQueryParam queryParam;
    // 当前查询的数据类型（汇总表/明细表）
    private DataQueryTypeEnum dataQueryTypeEnum;

    /**
     * Supplies the summary and detail table numbers for the loaded model.
     */
    private ModelBusinessDynamic modelBusinessDynamic;

    /**
     * Built from the same loaded model record; buildOf uses its period dimension to decide where
     * an id sub-field is added.
     */
    private AnalysisModelDimension analysisModelDimension;

    /**
     * Private so that instances come only from buildOf, which sets every field except the lazily
     * filled necessity map.
     */
    private FAFDataQueryModelDTO() {

    }

    /**
     * 构造查询 DTO
     *
     * @param queryParam 请求参数
     * @return 查询 DTO
     */
    public static FAFDataQueryModelDTO buildOf(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // A missing filter item, or one without a value, leaves the system ID at 0; the model ID
        // below follows the same rule.
        long anaSystemId = 0;
        FilterItemInfo anaSystemItem = filterInfo.getFilterItem("anasystem");
        if (anaSystemItem != null && anaSystemItem.getValue() != null) {
            // Filter values here are DynamicObject records, and only their id field is kept.
            anaSystemId = ((DynamicObject) anaSystemItem.getValue()).getLong("id");
        }
        long anaModelId = 0;
        FilterItemInfo anaModelItem = filterInfo.getFilterItem("anamodel");
        if (anaModelItem != null && anaModelItem.getValue() != null) {
            anaModelId = ((DynamicObject) anaModelItem.getValue()).getLong("id");
        }
        // dataType stays null when the request has no datatype filter item.
        String dataType = null;
        FilterItemInfo dataTypeItem = filterInfo.getFilterItem("datatype");
        if (dataTypeItem != null) {
            dataType = (String) filterInfo.getFilterItem("datatype").getValue();
        }
        // The model record is read from cache by ID; its dimension and measure entries drive all
        // field lists below.
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel");
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(anaModel);
        // 获取模型分录中所有维度的编号和字段编号和字段名称
        Map<String, List<String>> dimensionNumberFieldNumbersMap = new LinkedHashMap<>();
        // Linked maps keep the model's entry order, which getQueryFieldsInfo and
        // getOriginalDimGroupFields then follow.
        Map<String, List<String>> dimensionNumberFieldNamesMap = new LinkedHashMap<>();
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
            String dimensionNumber = dimension.getString("number");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            // Dimensions that are not base data or assistant data keep these empty lists, which
            // getQueryFieldsInfo turns into a bare dimension-number column.
            List<String> fieldNumberList = new ArrayList<>(8);
            List<String> fieldNameList = new ArrayList<>(8);
            // 维度类型为基础资料、辅助资料
            if (DimensionTypeEnum.DATABASE == (dimensionTypeEnum)
                    || DimensionTypeEnum.ASSISTANTDATA == (dimensionTypeEnum)) {
                String fieldNumberTag = dimensionEntry.getString("field_number_tag");
                // The comma-separated tags are split as they are. For example, a tag "number,name"
                // yields [number, name], and the selects become the dimension number followed by
                // .number and .name. Numbers and names are split separately, so they pair up only
                // when both tags list their parts in the same order.
                fieldNumberList = Stream.of(fieldNumberTag.split(",")).collect(Collectors.toList());
                String fieldName = dimensionEntry.getString("field_name");
                fieldNameList = Stream.of(fieldName.split(",")).collect(Collectors.toList());
            }
            // 如果维度为期间维度，字段编号不包含 id 时补充 id
            if (dimensionNumber.equals(analysisModelDimension.getPeriodDim().getNumber())
                    && !fieldNumberList.contains("id")) {
                // The period dimension always ends up with an id sub-field: [number] becomes
                // [number, id], and an empty list for a non-record period type becomes [id]. The
                // names list gets a matching id entry.
                fieldNumberList.add("id");
                fieldNameList.add("id");
            }
            dimensionNumberFieldNumbersMap.put(dimensionNumber, fieldNumberList);
            dimensionNumberFieldNamesMap.put(dimensionNumber, fieldNameList);
        }
        // 获取模型分录中所有度量的编号
        List<String> measureNumbers = anaModel.getDynamicObjectCollection("measure_entry").stream()
                .map(dyEntry -> dyEntry.getDynamicObject("measure").getString("number"))
                .collect(Collectors.toList());
        FAFDataQueryModelDTO fafDataQueryModelDTO = new FAFDataQueryModelDTO();
        fafDataQueryModelDTO.setAnaSystemId(anaSystemId);
        fafDataQueryModelDTO.setAnaModelId(anaModelId);
        fafDataQueryModelDTO.setDimensionNumberFieldNumbersMap(dimensionNumberFieldNumbersMap);
        fafDataQueryModelDTO.setDimensionNumberFieldNamesMap(dimensionNumberFieldNamesMap);
        fafDataQueryModelDTO.setMeasureNumbers(measureNumbers);
        fafDataQueryModelDTO.setQueryParam(queryParam);
        // The data type chosen here decides the table and the extra columns used by the later
        // query methods.
        fafDataQueryModelDTO.setDataQueryTypeEnum(DataQueryTypeEnum.getEnumByCode(dataType));

        fafDataQueryModelDTO.setAnalysisModelDimension(analysisModelDimension);

        // Built from the record already loaded, not by reloading the model by ID.
        fafDataQueryModelDTO.setModelBusinessDynamic(ModelBusinessDynamic.create(anaModel));
        return fafDataQueryModelDTO;
    }

    /**
     * 获取当前查询类型对应的待查询表单
     *
     * @return 待查询表单编号
     */
    public String getQueryTableEntityNumber() {
        // SUMMARY gives the main table and DETAIL the detail table, and any other type gives null.
        // The data type must be set, because a switch on a null enum throws NullPointerException.
        switch (this.dataQueryTypeEnum) {
            case SUMMARY:
                return this.modelBusinessDynamic.getTableNumber();
            case DETAIL:
                return this.modelBusinessDynamic.getTableNumber_d();
            default:
                return null;
        }
    }

    /**
     * 获取模型待查询字段（id、维度字段编号、度量字段编号）
     *
     * @return 查询字段
     */
    public String getQueryFieldsInfo() {
        // Every field is written with a trailing comma and the last comma is cut off at the end.
        // Because id is always written first, the builder is never empty when it is cut.
        StringBuilder fieldsInfo = new StringBuilder();
        // 组装id字段
        fieldsInfo.append("id").append(',');
        if (dataQueryTypeEnum == DataQueryTypeEnum.DETAIL) {
            // Detail rows also return their import batch and the source form and bill they came
            // from.
            fieldsInfo.append("importbatch").append(',');
            fieldsInfo.append("sourceformid").append(',');
            fieldsInfo.append("sourcebillid").append(',');
        }
        // 组装维度字段
        for (Map.Entry<String, List<String>> dimensionEntry : dimensionNumberFieldNumbersMap.entrySet()) {
            String dimensionNumber = dimensionEntry.getKey();
            List<String> dimensionFields = dimensionEntry.getValue();
            // A dimension with no sub-fields is selected by its own number.
            if (CollectionUtils.isEmpty(dimensionFields)) {
                fieldsInfo.append(dimensionNumber).append(',');
                continue;
            }
            for (String dimensionField : dimensionFields) {
                // Blank parts, as from a tag with two adjacent commas, are skipped.
                if (StringUtils.isNotBlank(dimensionField)) {
                    fieldsInfo.append(String.format("%1$s.%2$s", dimensionNumber, dimensionField)).append(',');
                }
            }
        }
        // 组装度量字段
        for (String measureNumber : measureNumbers) {
            fieldsInfo.append(measureNumber).append(',');
        }
        // Example: a summary query on dimension org with [number, name], a period with [id] and
        // the measure amount gives "id,org.number,org.name,period.id,amount".
        return fieldsInfo.substring(0, fieldsInfo.length() - 1);
    }

    /**
     * 获取原始查询分组维度字段
     *
     * @return Key 维度编号
     */
    public List<String> getOriginalDimGroupFields() {
        // Returns a new list of the dimension numbers in model order, so callers can change it
        // without touching the map.
        return new ArrayList<>(this.dimensionNumberFieldNumbersMap.keySet());
    }

    /**
     * 获取汇总表的 QFilter 集合
     *
     * @return 数组格式的汇总表 QFilter
     */
    public QFilter[] getQueryFilter() {
        // 获取自定义过滤条件
        List<QFilter> queryFilters = new ArrayList<>(this.queryParam.getCustomFilter());
        // The list starts as a copy of the request's custom filters, so adding the period,
        // organization, common and detail-ID conditions leaves the request unchanged.
        FilterInfo filterInfo = this.queryParam.getFilter();
        // 期间维度过滤条件
        queryFilters.add(this.getPeriodQueryFilter());
        // 组织
        DynamicObject orgDimension = this.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG);
        // Organization conditions are added only when the request has an org filter item; with no
        // item, no organization condition is applied.
        FilterItemInfo orgItem = filterInfo.getFilterItem("org");
        if (orgItem != null) {
            DynamicObjectCollection orgDys = (DynamicObjectCollection) orgItem.getValue();
            // When organizations are chosen, their IDs are matched against the column named by the
            // org dimension's number.
            if (!CollectionUtils.isEmpty(orgDys)) {
                // 指定组织
                queryFilters.add(new QFilter(
                        orgDimension.getString("number"), "in",
                        orgDys.stream().map(org -> org.getLong("id")).collect(Collectors.toList())));
            } else {
                // 未指定组织，获取权限组织
                OrgHelper.PermOrgResult permOrgResult =
                        OrgHelper.getPermOrgSet("faf_data_query", "faf");
                // 无全部权限才增加过滤，否则查询全部
                if (!permOrgResult.hasAllOrgPerm()) {
                    // With no chosen organizations, the user's permitted organizations for the
                    // faf_data_query form of the faf app limit the rows, unless the user may see
                    // every organization.
                    queryFilters.add(new QFilter(
                            orgDimension.getString("number"), "in",
                            permOrgResult.getPermOrgs()));
                }
            }
        }

        // 取过滤框的公共过滤条件
        Map<String, QFilter> commFilterMap = filterInfo.getCommFilter();
        if (!CollectionUtils.isEmpty(commFilterMap)) {
            // Only the common filter stored under the summary table number is used, for detail
            // queries too.
            QFilter commFilter = commFilterMap.get(this.modelBusinessDynamic.getTableNumber());
            if (commFilter != null) {
                queryFilters.add(commFilter);
            }
        }

        // 明细查询时按指定的明细ID过滤
        if (this.dataQueryTypeEnum == DataQueryTypeEnum.DETAIL) {
            // Detail IDs arrive as a JSON array string, so "[1,2]" becomes an id-in condition on 1
            // and 2; a blank value adds nothing.
            FilterItemInfo filterItem = filterInfo.getFilterItem("detailids");
            if (filterItem != null
                    && StringUtils.isNotBlank((Object) filterItem.getValue())) {
                queryFilters.add(new QFilter(
                        "id", "in", JSON.parseObject((String) filterItem.getValue(), Long[].class)));
            }
        }

        return CollectionUtils.isEmpty(queryFilters) ? null : queryFilters.toArray(new QFilter[0]);
    }

    /**
     * 获取期间维度过滤条件
     *
     * @return 期间维度过滤条件
     */
    public QFilter getPeriodQueryFilter() {
        FilterInfo filterInfo = this.queryParam.getFilter();
        // The model's period-necessity dimension gives both the column to filter, through its
        // number, and the branch, through its type.
        DynamicObject periodDimension = this.getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD);
        String periodNumber = periodDimension.getString("number");
        DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(
                periodDimension.getString("dimensiontype"));
        QFilter periodQFilter = null;
        switch (dimensionType) {
            // 维度类型为基础资料、期间、辅助资料
            case DATABASE:
            case PERIOD:
            case ASSISTANTDATA:
                // For record-type periods, the filter item name comes from the dimension's source,
                // and the chosen period's id must equal the column value.
                FilterItemInfo periodItem = filterInfo.getFilterItem(this.getPeriodFilterNumberByDimension(periodDimension));
                if (periodItem != null) {
                    DynamicObject period = (DynamicObject) periodItem.getValue();
                    if (period != null) {
                        periodQFilter = QFilterHelper.andConcat(periodQFilter, new QFilter(
                                periodNumber, "=", period.getLong("id")));
                    }
                }
                break;

            // 维度类型为时间
            case DATE:
                // For date periods, the start bound is inclusive and the end bound is a strict
                // less-than against the date that DateUtil.getNextDay derives from the end date;
                // either bound is skipped when unset.
                FilterItemInfo startDateItem = filterInfo.getFilterItem("startdate");
                if (startDateItem != null) {
                    Date startDate = (Date) startDateItem.getValue();
                    if (startDate != null) {
                        periodQFilter = QFilterHelper.andConcat(periodQFilter,
                                new QFilter(periodNumber, ">=", startDate));
                    }
                }
                FilterItemInfo endDateItem = filterInfo.getFilterItem("enddate");
                if (endDateItem != null) {
                    Date endDate = (Date) endDateItem.getValue();
                    if (endDate != null) {
                        periodQFilter = QFilterHelper.andConcat(periodQFilter,
                                new QFilter(periodNumber, "<", DateUtil.getNextDay(endDate, 1)));
                    }
                }
                break;
            default:
                // Any other type of period dimension stops the query with a localized error.
                throw new KDBizException(
                        ResManager.loadKDString("模型中“时间/期间”必要维度只支持配置维度类型为基础资料、期间维度、辅助资料、时间的维度。",
                                "FAFDataQueryModelDTO_0", "macc-faf-business"));
        }
        // Null when no period value or date was chosen.
        return periodQFilter;
    }

    /**
     * Maps the period dimension's source entity to the report filter item name: bd_period to
     * bdperiod and pa_analysisperiod to paperiod. Any other source throws, so record-type periods
     * work only with these two sources.
     */
    private String getPeriodFilterNumberByDimension(DynamicObject periodDimension) {
        // 期间维度类型来源：会计期间、分析期间、其他
        String periodSourceNumber = periodDimension.getDynamicObject("dimensionsource").getString("number");
        switch (periodSourceNumber) {
            case "bd_period":
                periodSourceNumber = "bdperiod";
                break;
            case "pa_analysisperiod":
                periodSourceNumber = "paperiod";
                break;
            default:
                throw new KDBizException("error period sourceType");
        }
        return periodSourceNumber;
    }

    /**
     * 根据模型和维度必要性类型获取维度
     *
     * @param dimensionNecessityEnum 维度必要性类型
     * @return 维度
     */
    public DynamicObject getNecessaryDimensionOfModel(DimensionNecessityEnum dimensionNecessityEnum) {
        // Filled on first use from the model ID, with each dimension record kept as the value. An
        // empty result is loaded again on the next call, because the check treats null and empty
        // alike.
        if (CollectionUtils.isEmpty(this.dimensionNecessityEnumDynamicObjectMap)) {
            this.dimensionNecessityEnumDynamicObjectMap = DimensionDyUtil.loopDoDimensionNecessity(this.anaModelId, dimension -> dimension);
        }
        // getQueryFilter and getPeriodQueryFilter call methods on the result, so they need the
        // model to define the necessity they ask for.
        return this.dimensionNecessityEnumDynamicObjectMap.get(dimensionNecessityEnum);
    }

    public Long getAnaSystemId() {
        return anaSystemId;
    }

    public void setAnaSystemId(Long anaSystemId) {
        this.anaSystemId = anaSystemId;
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public Map<String, List<String>> getDimensionNumberFieldNumbersMap() {
        return dimensionNumberFieldNumbersMap;
    }

    /**
     * getQueryFieldsInfo iterates this map, so its entry order sets the column order of the select
     * list.
     */
    public void setDimensionNumberFieldNumbersMap(Map<String, List<String>> dimensionNumberFieldNumbersMap) {
        this.dimensionNumberFieldNumbersMap = dimensionNumberFieldNumbersMap;
    }

    public Map<String, List<String>> getDimensionNumberFieldNamesMap() {
        return dimensionNumberFieldNamesMap;
    }

    public void setDimensionNumberFieldNamesMap(Map<String, List<String>> dimensionNumberFieldNamesMap) {
        this.dimensionNumberFieldNamesMap = dimensionNumberFieldNamesMap;
    }

    public List<String> getMeasureNumbers() {
        return measureNumbers;
    }

    /**
     * Each measure number becomes one select column after the dimension columns.
     */
    public void setMeasureNumbers(List<String> measureNumbers) {
        this.measureNumbers = measureNumbers;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public DataQueryTypeEnum getDataQueryTypeEnum() {
        return dataQueryTypeEnum;
    }

    /**
     * Changing the type after buildOf changes which table, columns and detail-ID filter the query
     * methods use.
     */
    public void setDataQueryTypeEnum(DataQueryTypeEnum dataQueryTypeEnum) {
        this.dataQueryTypeEnum = dataQueryTypeEnum;
    }

    public ModelBusinessDynamic getModelBusinessDynamic() {
        return modelBusinessDynamic;
    }

    public void setModelBusinessDynamic(ModelBusinessDynamic modelBusinessDynamic) {
        this.modelBusinessDynamic = modelBusinessDynamic;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public void setAnalysisModelDimension(AnalysisModelDimension analysisModelDimension) {
        this.analysisModelDimension = analysisModelDimension;
    }
}
