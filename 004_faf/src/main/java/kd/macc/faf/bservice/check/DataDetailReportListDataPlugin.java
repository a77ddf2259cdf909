/*
 * Serves a report that lists the detail rows of a data-quality check, read from the analysis
 * model's result table as described by an FAFDataQueryModelDTO built from the report parameters.
 * In batch mode, queryBatchBy narrows the records to matching ids and sets the batch sizes. query
 * then loads the full fields for the ids of each batch. queryAll does the same filtering in a
 * single pass. Both data paths pass rows through DataDetailFilterFunction for the selected check
 * condition. getColumns builds a hidden id column plus dimension and measure columns from cached
 * metadata, moving the check condition's fields to the front. Each query method rebuilds the
 * shared dataQueryModelDTO, which the column and filter-rewriting methods read, so one of them
 * must run first.
 */
package kd.macc.faf.bservice.check;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.helper.ReportViewHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.dataquery.func.DataDetailFilterFunction;
import kd.macc.faf.dataquery.func.FAFReportPrecisionFunction;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.helper.FAFMeasureHelper;

/**
 * 数据质量检查执行细节
 *
 */
public class DataDetailReportListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Rebuilt at the start of query, queryBatchBy and queryAll. getColumns, replaceProp and
     * replaceNestProp dereference it, so calling them before any query method throws a
     * NullPointerException.
     */
    private FAFDataQueryModelDTO dataQueryModelDTO;
    /**
     * Assigned only by query. While it is null, getColumns sees an empty custom-parameter map, so
     * no column is moved to the front or restyled.
     */
    private ReportQueryParam reportQueryParam;

    /**
     * Loads the rows of the current batch only. It takes the ids of the batch rows, selects the
     * query fields for those ids, filters by the check condition, applies precision and drops the
     * helper flag column. Any Exception becomes a KDBizException with the report-query error code,
     * the cause attached, and a localized message that embeds the original message.
     */
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        try {
            // Kept on the instance so that a later getColumns call can read the conditionfield and
            // promptmode custom parameters.
            this.reportQueryParam = param;
            Map<String, Object> customParam = param.getCustomParam();
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(param);

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataQueryModelDTO.getQueryTableEntityNumber());

            // 查询计算结果数据
            ORM orm = ORM.create();
            // The org dimension's number is used directly as a result-table field name. Rows sort
            // by it first, then by createtime newest first, which is the same order queryBatchBy
            // requests.
            String orgNumber = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");

            // 查询字段
            String queryField = dataQueryModelDTO.getQueryFieldsInfo();
            // When the result entity has a _markpass field, _markpass_tag is selected as well, so
            // it is part of the row meta handed to the filter and precision functions. It is
            // removed again before the data set is returned.
            if(dataEntityType.getAllFields().get("_markpass") != null){
                queryField += "," + "_markpass_tag";
            }

            //按batch分批加载
            IReportBatchQueryInfo batchInfo = param.byBatchInfo();
            List<Row> batchIds = batchInfo.getCurrentBatchRows();
            // Collects the id of every row in the current batch. These ids form the IN filter
            // below, so only one batch of records is read per call.
            List<Long> pkIds = batchIds.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

            // An IN filter does not preserve the order of the ids, so the org-then-createtime
            // ordering is requested again to keep each batch in display order.
            DataSet dataSet = orm.queryDataSet("kd.macc.faf.bservice.check.DataDetailReportListDataPlugin",
                    dataQueryModelDTO.getQueryTableEntityNumber(),
                    queryField,
                    new QFilter("id", QCP.in, pkIds).toArray(),
                    String.format("%s,createtime desc",orgNumber));

            // 显示处理数据
            //根据检查条件动态过滤
            JSONObject entryJSON = (JSONObject) customParam.get("reportentry");
            // customParam must hold a JSONObject under reportentry. If it is missing, entryJSON is
            // null and the exception thrown here is rewrapped by the catch block. A missing
            // checkconditionid passes a null id on to the filter function.
            DataSet ans = processReportQueryDataSetForDisplay(dataSet, entryJSON.getLong("checkconditionid"));

            //精度处理
            DataSet res = ans.map(new FAFReportPrecisionFunction(dataSet.getRowMeta(), dataQueryModelDTO.getAnaModelId()));

            //移除计算标识字段
            if(dataEntityType.getAllFields().get("_markpass") != null){
                // Only the flag column is dropped; every field from getQueryFieldsInfo stays in
                // the result.
                res = res.removeFields("_markpass_tag");
            }

            // The returned set has been filtered and precision-adjusted, and when the entity has
            // _markpass it no longer contains the flag column.
            return res;
        } catch (Exception e) {
            // The localized text is a format string whose single placeholder receives
            // e.getMessage(), which may be null for some exceptions.
            throw new KDBizException(e, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s",
                    "DataDetailReportListDataPlugin_0", "macc-faf-formplugin"), e.getMessage()));
        }
    }

    /**
     * Picks the records the report will show and returns only their ids, setting the batch size on
     * the parameter's batch info. The filters combine the rewritten head filters, equality filters
     * from the org and bdperiod custom parameters, an optional rule condition, and filters derived
     * from the report columns.
     */
    public DataSet queryBatchBy(ReportQueryParam param) {
        try{
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(param);
            Map<String, Object> customParam = param.getCustomParam();

            // The numbers of the necessary org and period dimensions are the field names that the
            // org and bdperiod custom parameters are compared against.
            String orgNumber = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String periodNumber = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD).getString("number");
            // 查询计算结果数据
            ORM orm = ORM.create();
            // Only the head filters are used; other filter parts of the parameter are not read in
            // this method.
            List<QFilter> headFilters = param.getFilter().getHeadFilters();
            // Head filter properties use underscores where the result table uses dotted dimension
            // fields. replaceProp renames them, converts measure values to BigDecimal, and returns
            // the same list, so the additions below go into that list.
            headFilters = replaceProp(headFilters);
            // Only the org and bdperiod keys produce filters. For example, org=100 adds orgNumber
            // = 100, and every other custom key is skipped here.
            for (Map.Entry<String, Object> entry : param.getCustomParam().entrySet()) {
                if("org".equals(entry.getKey())){
                    headFilters.add(new QFilter(orgNumber, QCP.equals, entry.getValue()));
                }else if("bdperiod".equals(entry.getKey())){
                    headFilters.add(new QFilter(periodNumber,QCP.equals,entry.getValue()));
                }
            }
            // The rulecondition value is cast to QFilter, so any other type fails the cast and is
            // rewrapped by the catch block.
            if(customParam.get("rulecondition") != null){
                headFilters.add((QFilter)customParam.get("rulecondition"));
            }

            // 添加特有过滤
            headFilters = addHeaderFilters(param,headFilters);

            // Only id is selected, ordered the same way query orders its rows, so the batches
            // follow the displayed order.
            DataSet batch = orm.queryDataSet("kd.macc.faf.bservice.check.DataDetailReportListDataPlugin",
                    dataQueryModelDTO.getQueryTableEntityNumber(),
                    "id",
                    headFilters.toArray(new QFilter[0]),
                    String.format("%s,createtime desc",orgNumber));

            IReportBatchQueryInfo batchInfo = param.byBatchInfo();
            // Each batch carries up to 300 ids, and up to 100000 rows are cached across batches.
            batchInfo.setCountPerBatch(300);
            batchInfo.setMaxRowCountCached(100000);

            return batch;
        }catch (Exception e){
            throw new KDBizException(e, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s",
                    "DataDetailReportListDataPlugin_0", "macc-faf-formplugin"), e.getMessage()));
        }
    }

    // 添加头部过滤条件
    private List<QFilter> addHeaderFilters(ReportQueryParam param, List<QFilter> headFiltersAll) {
        // Column-derived head filters come first and the filters gathered so far are appended.
        // getColumns sees reportQueryParam only if query has already run on this instance.
        List<QFilter> headFilters = ReportViewHelper.getHeadFilters(param, this.getColumns());
        headFilters.addAll(headFiltersAll);
        return headFilters;
    }

    /**
     * Loads every matching row in one query instead of in batches. It uses the same head filters,
     * org, period and rule condition as queryBatchBy, but without the column-derived filters from
     * addHeaderFilters. It then applies the check-condition filter but no precision function.
     */
    public DataSet queryAll(ReportQueryParam param) {
        try {
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(param);

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataQueryModelDTO.getQueryTableEntityNumber());
            Map<String, Object> customParam = param.getCustomParam();
            String orgNumber = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String periodNumber = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD).getString("number");
            // 查询字段
            String queryField = dataQueryModelDTO.getQueryFieldsInfo();
            // Same flag handling as in query: selected here so the filter function sees it,
            // removed before returning.
            if(dataEntityType.getAllFields().get("_markpass") != null){
                queryField += "," + "_markpass_tag";
            }
            // 查询计算结果数据
            ORM orm = ORM.create();
            List<QFilter> headFilters = param.getFilter().getHeadFilters();
            // Same underscore-to-dot renaming and measure value conversion as in queryBatchBy.
            headFilters = replaceProp(headFilters);
            for (Map.Entry<String, Object> entry : param.getCustomParam().entrySet()) {
                if("org".equals(entry.getKey())){
                    headFilters.add(new QFilter(orgNumber, QCP.equals, entry.getValue()));
                }else if("bdperiod".equals(entry.getKey())){
                    headFilters.add(new QFilter(periodNumber,QCP.equals,entry.getValue()));
                }
            }
            if(customParam.get("rulecondition") != null){
                headFilters.add((QFilter)customParam.get("rulecondition"));
            }

            // Unlike queryBatchBy, this selects the full field list, with the same
            // org-then-createtime ordering.
            DataSet batch = orm.queryDataSet("kd.macc.faf.bservice.check.DataDetailReportListDataPlugin",
                    dataQueryModelDTO.getQueryTableEntityNumber(),
                    queryField,
                    headFilters.toArray(new QFilter[0]),
                    String.format("%s,createtime desc",orgNumber));

            // 显示处理数据
            //根据检查条件动态过滤
            JSONObject entryJSON = (JSONObject) customParam.get("reportentry");
            // Same requirement as in query: reportentry must be a JSONObject, and checkconditionid
            // may be absent, giving a null id.
            DataSet ans = processReportQueryDataSetForDisplay(batch, entryJSON.getLong("checkconditionid"));

            // The flag column is removed only when the entity defines _markpass, because otherwise
            // it was never selected.
            if(dataEntityType.getAllFields().get("_markpass") != null){
                ans = ans.removeFields("_markpass_tag");
            }
            return ans;
        }catch (Exception e){
            throw new KDBizException(e, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s",
                    "DataDetailReportListDataPlugin_0", "macc-faf-formplugin"), e.getMessage()));
        }

    }

    /**
     * 计算查询结果显示数据处理
     */
    public  DataSet processReportQueryDataSetForDisplay(DataSet data, Long entryId) {
        //根据检查条件动态过滤
        data = data.filter(new DataDetailFilterFunction(data.getRowMeta(), entryId));
        // DataDetailFilterFunction gets the incoming row meta and the check-condition entry id,
        // and this method returns whatever rows it keeps.
        return data;
    }

    /**
     * The list the framework passes in is ignored; the columns are rebuilt from the current model
     * description on every call.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> list) throws Throwable {
        return getColumns();
    }

    /**
     * Column order is the hidden id column, then every dimension or measure column whose key is
     * listed in conditionfield, then the remaining dimensions, then the remaining measures. For
     * example, conditionfield [m1] with dimensions d1, d2 and measures m1, m2 gives id, m1, d1,
     * d2, m2.
     */
    public List<AbstractReportColumn> getColumns(){
        try {
            List<AbstractReportColumn> allColumns = new ArrayList<>();

            // An empty default keeps every contains check below false when no condition fields are
            // supplied.
            List<String> conditionField = Collections.emptyList();
            DataCheckResultEnum promptMode = null;

            Map<String, Object> customParam = reportQueryParam == null ? Collections.emptyMap() : reportQueryParam.getCustomParam();
            // conditionfield is cast to List<String> without a check; keys must match the column
            // field keys exactly, such as dim.path for dimension fields.
            if(customParam.get("conditionfield") != null){
                conditionField = (List<String>) customParam.get("conditionfield");
            }

            // A missing or blank promptmode leaves promptMode null, and the highlighted columns
            // then use the fore color #000000.
            if(customParam.get("promptmode") != null && StringUtils.isNotEmpty(customParam.get("promptmode").toString()))
            {
                promptMode = DataCheckResultEnum.getEnum(customParam.get("promptmode").toString());
            }
            // A single ColumnStyle instance is shared by every highlighted column, so changing it
            // affects all of them.
            ColumnStyle columnStyle = new ColumnStyle();
            columnStyle.setForeColor(promptMode == null ? "#000000" : promptMode.getForeColor());

            List<AbstractReportColumn> priorityColumn = new ArrayList<>(10);

            // The hidden id column keeps the record id in each row without showing it; its caption
            // is the raw key.
            allColumns.add(createTextColumn("id", "id", false,true));

            List<AbstractReportColumn> dimReportColumn = createDimensionReportColumn();
            // An explicit iterator allows a matched column to be removed from the dimension list,
            // so it appears only once, in the priority group.
            for(Iterator<AbstractReportColumn> iterator = dimReportColumn.iterator(); iterator.hasNext();) {
                AbstractReportColumn dim = iterator.next();
                // Each branch casts to the concrete column class to read the field key and set the
                // style; columns of any other class stay in their original place.
                if(dim instanceof ReportColumn){
                    ReportColumn column = (ReportColumn)dim;
                    if(conditionField.contains(column.getFieldKey())){
                        column.setStyle(columnStyle);

                        priorityColumn.add(column);
                        iterator.remove();
                    }
                }else if(dim instanceof ComboReportColumn){
                    ComboReportColumn column = (ComboReportColumn)dim;
                    if(conditionField.contains(column.getFieldKey())){
                        column.setStyle(columnStyle);
                        priorityColumn.add(column);
                        iterator.remove();
                    }
                }else if(dim instanceof DecimalReportColumn){
                    DecimalReportColumn column = (DecimalReportColumn)dim;
                    if(conditionField.contains(column.getFieldKey())){
                        column.setStyle(columnStyle);

                        priorityColumn.add(column);
                        iterator.remove();
                    }
                }
            }

            // createMeasureReportColumn only produces DecimalReportColumn, so this one branch
            // covers every measure column.
            List<AbstractReportColumn> measureReportColumn = createMeasureReportColumn();
            for(Iterator<AbstractReportColumn> iterator = measureReportColumn.iterator(); iterator.hasNext();) {
                AbstractReportColumn dim = iterator.next();
                if(dim instanceof DecimalReportColumn){
                    DecimalReportColumn column = (DecimalReportColumn)dim;
                    if(conditionField.contains(column.getFieldKey())){
                        column.setStyle(columnStyle);

                        priorityColumn.add(column);
                        iterator.remove();
                    }
                }
            }

            // Priority columns keep the order in which they were found: matching dimensions first,
            // then matching measures.
            allColumns.addAll(priorityColumn);
            allColumns.addAll(dimReportColumn);
            allColumns.addAll(measureReportColumn);

            return allColumns;
        } catch (Exception e) {
            // Any failure while building the columns, including errors from the metadata lookups,
            // becomes a KDBizException with a column-build message.
            throw new KDBizException(e, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询列构建失败：%s。",
                    "DataDetailReportListDataPlugin_1", "macc-faf-formplugin"), e.getMessage()));
        }
    }

    /**
     * fieldName is used as the caption text directly, with no localized resource lookup.
     */
    private AbstractReportColumn createTextColumn(String fieldKey, String fieldName, boolean isHyper, boolean hide) {
        TextReportColumn textReportColumn = new TextReportColumn();
        textReportColumn.setFieldKey(fieldKey);
        textReportColumn.setCaption(new LocaleString(fieldName));
        textReportColumn.setFieldType("text");
        textReportColumn.setHyperlink(isHyper);
        textReportColumn.setHide(hide);
        return textReportColumn;
    }

    /**
     * 创建维度列集合
     * @return 维度列集合
     */
    private List<AbstractReportColumn> createDimensionReportColumn() {
        // Produces one column per DATE, enum or other simple dimension, and one column per
        // non-blank field path of a DATABASE or assistant-data dimension.
        List<AbstractReportColumn> dimensionReportColumns = new ArrayList<>(8);

        // Keys are dimension numbers and values are the field paths chosen for each dimension. The
        // names map holds the matching captions at the same list positions.
        Map<String, List<String>> dimNumberFieldNumberMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
        Map<String, List<String>> dimensionNumberFieldNamesMap = dataQueryModelDTO.getDimensionNumberFieldNamesMap();

        QFilter sysFilter = new QFilter("system", QCP.equals, dataQueryModelDTO.getAnaSystemId());
        QFilter dimNumberFilter = new QFilter("number", QCP.in, dimNumberFieldNumberMap.keySet());
        // Dimensions are read from cache, limited to the analysis system and the dimension numbers
        // in use.
        Collection<DynamicObject> dimensionDys = BusinessDataServiceHelper.loadFromCache("pa_dimension", new QFilter[]{sysFilter, dimNumberFilter}).values();
        for (Map.Entry<String, List<String>> dimensionEntry : dimNumberFieldNumberMap.entrySet()) {
            String dimNumber = dimensionEntry.getKey();
            // A dimension number with no cached record stops the whole column build with an error
            // naming that number.
            DynamicObject dimension = dimensionDys.stream().filter(dy -> dimNumber.equals(dy.getString("number"))).findFirst()
                    .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("报表查询失败 ：维度%s不存在。",
                            "DataDetailReportListDataPlugin_2", "macc-faf-formplugin"), dimNumber)));
            MainEntityType fieldEntityType = null;
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            switch (dimensionTypeEnum){
                case DATABASE:
                    // For DATABASE dimensions, field paths are resolved against the entity named
                    // by the dimension source's number.
                    String dimSourceNumber = dimension.getDynamicObject("dimensionsource").getString("number");
                    fieldEntityType = EntityMetadataCache.getDataEntityType(dimSourceNumber);
                    break;
                // ASSISTANTDATA leaves fieldEntityType null, so the assistant data detail entity
                // is chosen after the switch.
                case ASSISTANTDATA:
                    // nothing to do
                    break;
                // A DATE dimension gives a single datetime column keyed by the dimension number
                // itself; continue skips its field paths.
                case DATE:
                    String dateDimensionNumber = dimension.getString("number");
                    String dateDimensionName = dimension.getString("name");
                    dimensionReportColumns.add(ReportViewHelper.createReportColumn(dateDimensionNumber, "datetime", dateDimensionName));
                    continue;
                case DENUMS:
                    String enumDimensionNumber = dimension.getString("number");
                    String enumDimensionName = dimension.getString("name");
                    // Enum dimension options come from the entryentityenums rows, each using value
                    // as the stored value and title as the caption.
                    List<ValueMapItem> valueMapItems = dimension.getDynamicObjectCollection("entryentityenums")
                            .stream().map(dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title"))))
                            .collect(Collectors.toList());
                    dimensionReportColumns.add(createComboColumn(enumDimensionNumber, enumDimensionName, valueMapItems));
                    continue;
                // Any other dimension type gets one text column keyed by its number, and its field
                // paths are skipped.
                default:
                    String stringDimensionNumber = dimension.getString("number");
                    String stringDimensionName = dimension.getString("name");
                    dimensionReportColumns.add(ReportViewHelper.createReportColumn(stringDimensionNumber, "text", stringDimensionName));
                    continue;
            }
            // Only DATABASE and ASSISTANTDATA reach this point; a null type here selects
            // bos_assistantdata_detail.
            if(fieldEntityType == null){
                // 确定维度类型是辅助资料类型
                fieldEntityType = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
            }
            // 校验通过，使用该维度创建维度报表列
            List<String> dimFieldNumberList = dimensionEntry.getValue();
            for (String dimFieldNumber : dimFieldNumberList) {
                // Blank field paths are skipped without producing a column.
                if(StringUtils.isNotBlank(dimFieldNumber)){
                    // For a path like a.b under dimension d1, segment a must be a basedata
                    // property and switches lookup to its base entity. Segment b is then looked up
                    // there to choose the column type, and the column key becomes d1.a.b.
                    String[] fieldNumbers = dimFieldNumber.split("\\.");
                    MainEntityType tmpEntityType = fieldEntityType;
                    for (int i = 0; i < fieldNumbers.length - 1; i++) {
                        DynamicProperty property = tmpEntityType.getProperty(fieldNumbers[i]);
                        if(property instanceof BasedataProp){
                            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                            tmpEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        }else {
                            // The loop stops before the last segment, so this test always holds,
                            // and any non-basedata segment before the last one raises an error
                            // naming the dimension and path.
                            if(i != fieldNumbers.length - 1){
                                throw new KDBizException(String.format(ResManager.loadKDString("报表查询失败："
                                        +"创建基础资料类型维度的报表列失败，维度为“%1$s”，维度字段为“%2$s”。",
                                        "DataDetailReportListDataPlugin_3", "macc-faf-formplugin"), dimNumber, dimFieldNumber));
                            }
                        }
                    }
                    // Prefixing the dimension number gives keys like d1.a.b, the dotted form that
                    // replaceProp produces for filters.
                    String fieldNumber = String.format("%1$s.%2$s", dimension.getString("number"), dimFieldNumber);
                    // The caption index comes from indexOf, so a path listed twice takes the name
                    // at its first position.
                    String fieldName = String.format("%1$s.%2$s", dimension.getString("name")
                            , dimensionNumberFieldNamesMap.get(dimNumber).get(dimFieldNumberList.indexOf(dimFieldNumber)));
                    // The last segment's property type chooses the column type; an unknown
                    // property is null, matches no branch, and becomes a text column.
                    DynamicProperty property = tmpEntityType.getProperty(fieldNumbers[fieldNumbers.length - 1]);
                    if(property instanceof ComboProp){
                        List<ValueMapItem> valueMapItems = ((ComboProp) property).getComboItems();
                        dimensionReportColumns.add(createComboColumn(fieldNumber, fieldName, valueMapItems));
                    }else if(property instanceof DateProp){
                        dimensionReportColumns.add(ReportViewHelper.createReportColumn(fieldNumber, "date", fieldName));
                    }else if(property instanceof DateTimeProp){
                        dimensionReportColumns.add(ReportViewHelper.createReportColumn(fieldNumber, "datetime", fieldName));
                    }else if(property instanceof BooleanProp){
                        dimensionReportColumns.add(ReportViewHelper.createReportColumn(fieldNumber, "checkbox", fieldName));
                    }else if(property instanceof LongProp){
                        dimensionReportColumns.add(ReportViewHelper.createReportColumn(fieldNumber, "bigint", fieldName));
                    }else if(property instanceof IntegerProp){
                        dimensionReportColumns.add(ReportViewHelper.createReportColumn(fieldNumber, "integer", fieldName));
                    }else if(property instanceof DecimalProp){
                        // Decimal dimension fields use a fixed scale of 2 and no hyperlink, unlike
                        // measures, whose scale comes from the model.
                        dimensionReportColumns.add(createDecimalColumn(fieldNumber, fieldName,false, 2));
                    }else {
                        dimensionReportColumns.add(ReportViewHelper.createReportColumn(fieldNumber, "text", fieldName));
                    }
                }
            }
        }

        return dimensionReportColumns;
    }

    /**
     * Produces one decimal column per measure number in the model description, in that order, with
     * scale taken from the model's measure settings.
     */
    private List<AbstractReportColumn> createMeasureReportColumn() {
        List<AbstractReportColumn> measureReportColumns = new ArrayList<>(8);
        List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();

        QFilter sysFilter = new QFilter("system", QCP.equals, dataQueryModelDTO.getAnaSystemId());
        QFilter measureNumberFilter = new QFilter("number", QCP.in, measureNumbers);
        // Measures are read from cache, limited to the analysis system and the measure numbers in
        // use.
        Collection<DynamicObject> measureDys = BusinessDataServiceHelper.loadFromCache("pa_measure", new QFilter[]{sysFilter, measureNumberFilter}).values();
        Map<String, Integer> measureScaleMap;
        try {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(dataQueryModelDTO.getAnaModelId(),"pa_analysismodel");
            List<String> measureList = analysisModel.getDynamicObjectCollection("measure_entry").stream().map(x->x.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
            // Scales are looked up for every measure on the model's measure entry under the
            // model's analysis system id, keyed by measure number.
            measureScaleMap = FAFMeasureHelper.getMeasureScaleMap(analysisModel.getLong("analysis_system_id"), measureList);
        } catch (Exception e) {
            // Any failure while reading the model or its scales is replaced by a fixed
            // precision-parse message; the original exception is not attached.
            throw new KDBizException(ResManager.loadKDString("模型解析自定义精度失败。", "DataDetailReportListDataPlugin_5", "macc-faf-formplugin"));
        }

        for (String measureNumber : measureNumbers) {
            // A measure number with no cached record stops the column build with an error naming
            // it.
            DynamicObject measure = measureDys.stream().filter(dy -> measureNumber.equals(dy.getString("number"))).findFirst()
                    .orElseThrow(()->new KDBizException(String.format(ResManager.loadKDString("报表查询失败 ：度量%s不存在。",
                            "DataDetailReportListDataPlugin_4", "macc-faf-formplugin"), measureNumber)));
            boolean isHyperLink = false;
            // Only ORDINARY measures get hyperlinked columns; every other type is plain.
            if(MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"))){
                isHyperLink = true;
            }
            // A measure missing from the scale map passes null, and createDecimalColumn turns that
            // into a scale of 2.
            measureReportColumns.add(createDecimalColumn(measure.getString("number"), measure.getString("name")
                    , isHyperLink, measureScaleMap.get(measure.getString("number"))));
        }
        return measureReportColumns;
    }
    private AbstractReportColumn createComboColumn(String fieldKey, String fieldName, List<ValueMapItem> comboItems) {
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setFieldKey(fieldKey);
        comboReportColumn.setCaption(new LocaleString(fieldName));
        comboReportColumn.setFieldType("combofield");
        // A null or empty item list leaves the column without combo items instead of setting an
        // empty list.
        if(!CollectionUtils.isEmpty(comboItems)){
            comboReportColumn.setComboItems(comboItems);
        }
        return comboReportColumn;
    }
    private AbstractReportColumn createDecimalColumn(String fieldKey, String fieldName, boolean isHyper, Integer precision) {
        DecimalReportColumn decimalReportColumn = new DecimalReportColumn();
        decimalReportColumn.setFieldKey(fieldKey);
        decimalReportColumn.setCaption(new LocaleString(fieldName));
        decimalReportColumn.setFieldType("decimal");
        decimalReportColumn.setHyperlink(isHyper);
        // A null precision falls back to two decimal places.
        decimalReportColumn.setScale(precision == null ? 2 : precision);
        // Zero values are shown and the column is formatted. These settings are the same for
        // dimension and measure decimal columns.
        decimalReportColumn.setNoDisplayScaleZero(false);
        decimalReportColumn.setZeroShow(true);
        decimalReportColumn.setNeedFormat(true);
        return decimalReportColumn;
    }

    /**
     * 属性名替换：以维度编码开头的属性名，在维度编码后插入“.”
     * @param headFilters 过滤条件
     * @return 替换后的过滤条件
     */
    public List<QFilter> replaceProp(List<QFilter> headFilters){
        // Rewrites each filter in place: an underscore that directly follows a dimension number
        // becomes a dot, and values of measure filters become BigDecimal. Nested filters get the
        // same treatment through replaceNestProp.
        Map<String, List<String>> dimNumberFieldNumberMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
        List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();

        for(QFilter headFilter : headFilters){
            String fieldNumber = headFilter.getProperty();

            // Prefixes are grown one underscore part at a time, and the first one that is a
            // dimension number wins. For example, with dimension a_b, property a_b_c checks a
            // (no), then a_b (yes), giving a_b.c.
            if(fieldNumber.contains("_")){
                String[] sp = fieldNumber.split("_");
                StringBuilder numberSb = new StringBuilder(sp[0]);
                for(int i = 1; i < sp.length; i++){
                    if(dimNumberFieldNumberMap.get(numberSb.toString()) != null){
                        // append(".") is evaluated before the substring argument, so
                        // numberSb.length() already counts the dot and the substring starts just
                        // past the replaced underscore. Without that, the result would keep the
                        // underscore.
                        headFilter.__setProperty(numberSb.append(".").append(fieldNumber.substring(numberSb.length())).toString());
                        break;
                    }
                    numberSb.append("_").append(sp[i]);
                }
            }

            // The measure check uses the property name from before any rename, so a measure number
            // that also starts with a dimension prefix still matches here.
            if(measureNumbers.contains(fieldNumber)){
                // A null value becomes BigDecimal zero, and any other value is parsed from its
                // toString; a non-numeric value throws NumberFormatException.
                headFilter.__setValue(new BigDecimal(headFilter.getValue() == null ? "0":headFilter.getValue().toString()));
            }

            // Nested filters are rewritten by the same rules so that conditions combined with AND
            // or OR are renamed too.
            if(!headFilter.getNests(true).isEmpty()){
                replaceNestProp(headFilter.getNests(true));
            }

        }

        return headFilters;
    }

    /**
     * Applies the replaceProp rules to each nested filter and recurses into that filter's own
     * nests, so nesting of any depth is rewritten.
     */
    public void replaceNestProp(List<QFilter.QFilterNest> headFilters){
        Map<String, List<String>> dimNumberFieldNumberMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
        List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();

        for(QFilter.QFilterNest headFilter : headFilters){
            QFilter filter = headFilter.getFilter();
            String fieldNumber = filter.getProperty();
            // Same prefix search as in replaceProp: the first underscore-joined prefix that is a
            // dimension number gets a dot after it.
            if(fieldNumber.contains("_")){
                String[] sp = fieldNumber.split("_");
                StringBuilder numberSb = new StringBuilder(sp[0]);
                for(int i = 1; i < sp.length; i++){
                    if(dimNumberFieldNumberMap.get(numberSb.toString()) != null){
                        // As in replaceProp, the dot is appended before the substring index is
                        // read, so the remainder starts after the replaced underscore.
                        filter.__setProperty(numberSb.append(".").append(fieldNumber.substring(numberSb.length())).toString());
                        break;
                    }
                    numberSb.append("_").append(sp[i]);
                }
            }

            if(measureNumbers.contains(fieldNumber)){
                // Measure values are converted the same way as at the top level, with null
                // becoming zero.
                filter.__setValue(new BigDecimal(filter.getValue() == null ? "0":filter.getValue().toString()));
            }

            if(!filter.getNests(true).isEmpty()){
                // Recursion ends at filters with no nests.
                replaceNestProp(filter.getNests(true));
            }
        }
    }
}
