/*
 * Supplies the rows and columns for the review source report. The rows are records from the
 * analysis model's detail table for one sub-execution log, narrowed by optional org, account,
 * custom-filter, dimension-value, period and source-detail conditions. init fills the DTO and the
 * column helper once per instance from the query param, and both query and getColumns call it
 * first. queryAllDetails may run two queries, one for off-status rows and one for other rows, and
 * unions them. queryData then either keeps the raw details (only-after mode) or groups them by
 * execparentbillid. It finally maps every row through MeasureNullToZeroMapFunction over the
 * ordinary measure numbers.
 */
package kd.macc.faf.dataquery.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.dataquery.ModelDataTracer;
import kd.macc.faf.dataquery.dto.FAFReviewSourceDTO;
import kd.macc.faf.dataquery.func.MeasureNullToZeroMapFunction;
import kd.macc.faf.dataquery.func.ReviewSourceDetailGroupFunction;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.Dimension;
import kd.macc.faf.model.anamodel.Measure;
import kd.macc.faf.qfilter.EntityTypeWrapper;
import kd.macc.faf.qfilter.QFilterParser;
import kd.macc.faf.util.ReportColumnHelper;

/**
 * description: 取数查询的列表插件
 */
public class FAFReviewSourceListPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(FAFReviewSourceListPlugin.class);

    /**
     * Cached by init and shared by query and getColumns, so the model metadata is loaded once per
     * plugin instance.
     */
    private ModelReportColumn modelReportColumn;

    private FAFReviewSourceDTO reviewSourceDTO;

    private void init(ReportQueryParam reportQueryParam) {
        // Later calls reuse the cached values and ignore their argument. The first call needs the
        // "reviewSourceDTO" entry that FAFReviewSourceFormPlugin.verifyQuery puts in place.
        if (this.reviewSourceDTO == null || this.modelReportColumn == null) {
            this.reviewSourceDTO = (FAFReviewSourceDTO) reportQueryParam.getCustomParam()
                    .get("reviewSourceDTO");
            this.modelReportColumn = ModelReportColumn.create(this.reviewSourceDTO.getModelId());
        }
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        try {
            init(reportQueryParam);
            // Only KDBizException is routed through PluginExceptionHelper; any other throwable
            // leaves this method as is, and the null return is reached only if that helper returns
            // normally.
            return queryData();
        } catch (KDBizException e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
        return null;
    }

    private DataSet queryData() {
        DataSet detailDataSet = queryAllDetails();
        DataSet dataSet;
        // Only-after mode keeps one row per detail. Otherwise the rows sharing an execparentbillid
        // are reduced by ReviewSourceDetailGroupFunction, which also gets the row meta, the model
        // measures and the DTO.
        if (reviewSourceDTO.isOnlyShowProcessAfter()) {
            dataSet = detailDataSet;
        } else {
            dataSet =
                    detailDataSet.groupBy(new String[]{"execparentbillid"})
                            .reduceGroup(new ReviewSourceDetailGroupFunction(detailDataSet.getRowMeta(),
                                    modelReportColumn.getAnalysisModelMeasure(), reviewSourceDTO));
        }
        dataSet = dataSet.map(new MeasureNullToZeroMapFunction(dataSet.getRowMeta(),
                modelReportColumn.getAnalysisModelMeasure()
                        .getOrdMeasureNumberList()));
        return dataSet;
    }

    /**
     * 查询所有符合条件的明细
     *
     * @return DataSet
     */
    private DataSet queryAllDetails() {
        String detailEntityNumber = modelReportColumn.getModelBusinessDynamic()
                .getTableNumber_d();
        List<String> detailSelectFields = buildSelectFields();
        String selectFields = String.join(",", detailSelectFields);
        List<QFilter> commonDetailQFilters = buildCommonQFilter();
        List<QFilter> offDetailQFilters = buildOffDetailQFilter();
        List<QFilter> dimValueQFilters = buildDimValueQFilters();
        // With org, account, custom or dimension filters present, two queries are run. The
        // off-status query uses common filters first, then the off filters, then "datastatus in
        // off set". The other query uses common filters, then dimension filters, then "not in off
        // set". For example, with orgIds [101] and no dimension JSON, the org filter narrows only
        // the off-status rows while every non-off row of the sub-log is still returned. Dimension
        // filters reach the off query only in only-before mode, through buildOffDetailQFilter.
        if (CollectionUtils.isNotEmpty(offDetailQFilters) || CollectionUtils.isNotEmpty(dimValueQFilters)) {
            offDetailQFilters.addAll(0, commonDetailQFilters);
            // 限定为off数据状态
            offDetailQFilters.add(new QFilter("datastatus", "in", DataStatusEnum.offstatusSet()));
            DataSet offDetailDataSet = doQueryDetail(detailEntityNumber, selectFields, offDetailQFilters);
            // Only-before mode needs nothing but the off-status rows, so the second query is
            // skipped.
            if (reviewSourceDTO.isOnlyShowProcessBefore()) {
                // 只看执行前，查询结果中过滤掉其他状态
                return offDetailDataSet;
            }

            List<QFilter> otherDetailQFilters = new ArrayList<>(commonDetailQFilters);
            otherDetailQFilters.addAll(dimValueQFilters);
            otherDetailQFilters.add(new QFilter("datastatus", "not in", DataStatusEnum.offstatusSet()));
            DataSet otherDetailDataSet = doQueryDetail(detailEntityNumber, selectFields, otherDetailQFilters);

            return offDetailDataSet.union(otherDetailDataSet);
        } else {
            // Without any user filter a single query is enough, limited to off status only in
            // only-before mode.
            if (reviewSourceDTO.isOnlyShowProcessBefore()) {
                commonDetailQFilters.add(new QFilter("datastatus", "in", DataStatusEnum.offstatusSet()));
            }
            return doQueryDetail(detailEntityNumber, selectFields, commonDetailQFilters);
        }
    }

    private DataSet doQueryDetail(String detailEntityNumber, String selectFields, List<QFilter> qFilterList) {
        // The string is the query name given to QueryServiceHelper, and the null argument means no
        // ordering is requested.
        return QueryServiceHelper.queryDataSet("FAFReviewSourceListPlugin_detail", detailEntityNumber, selectFields,
                qFilterList.toArray(new QFilter[0]), null);
    }

    private List<QFilter> buildOffDetailQFilter() {
        List<QFilter> qFilters = new ArrayList<>(16);
        // An empty or null org list adds no condition; the column filtered is the model's org
        // dimension number.
        if (CollectionUtils.isNotEmpty(reviewSourceDTO.getOrgIds())) {
            String orgDimNum = modelReportColumn.getAnalysisModelDimension()
                    .getOrgDim()
                    .getNumber();
            qFilters.add(new QFilter(orgDimNum, "in", reviewSourceDTO.getOrgIds()));
        }
        if (CollectionUtils.isNotEmpty(reviewSourceDTO.getAccountIds())) {
            Dimension accountDim = modelReportColumn.getAnalysisModelDimension()
                    .getAccountDim();
            // Account ids are ignored for a model without an account dimension.
            if (accountDim != null) {
                String accountDimNum = accountDim.getNumber();
                qFilters.add(new QFilter(accountDimNum, "in", reviewSourceDTO.getAccountIds()));
            }
        }
        if (StringUtils.isNotEmpty(reviewSourceDTO.getCustomFilterJson())) {
            // The custom filter JSON is a serialized FilterCondition, turned into a QFilter
            // against the detail entity's fields; a null parse result adds nothing.
            FilterCondition filterCondition =
                    (FilterCondition) SerializationUtils.fromJsonString(reviewSourceDTO.getCustomFilterJson(), FilterCondition.class);
            String detailEntityNumber = modelReportColumn.getModelBusinessDynamic()
                    .getTableNumber_d();
            QFilterParser qFilterParser = new QFilterParser(new EntityTypeWrapper(detailEntityNumber));
            QFilter qFilter = qFilterParser.parse(filterCondition);
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
        }
        // In only-before mode the dimension-value filters travel with the off filters, because no
        // non-off query will run.
        if (reviewSourceDTO.isOnlyShowProcessBefore()) {
            qFilters.addAll(buildDimValueQFilters());
        }
        return qFilters;
    }

    private List<QFilter> buildDimValueQFilters() {
        List<QFilter> qFilters = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(reviewSourceDTO.getDimFilterValueJson())) {
            // The JSON is a serialized QFilter list. It is parsed again on each call, so in
            // only-before mode it is parsed twice.
            List<QFilter> dimQFilters = SerializationUtils.fromJsonStringToList(reviewSourceDTO.getDimFilterValueJson(),
                    QFilter.class);
            dimQFilters = postProcessQFilters(dimQFilters, modelReportColumn.getAnalysisModelDimension());
            qFilters.addAll(dimQFilters);
        }
        return qFilters;
    }

    private List<QFilter> buildCommonQFilter() {
        // The sub-execution log condition is always present, so every query stays inside one
        // execution.
        List<QFilter> qFilters = new ArrayList<>(3);
        // 子执行日志id
        qFilters.add(new QFilter("subexeclogid", "=", reviewSourceDTO.getSubExecLogId()));
        // A source detail id is turned into its execparentbillid, so the report shows every detail
        // under the same parent bill and not only the one row. A missing detail or a zero parent
        // id aborts the query with KDBizException.
        if (reviewSourceDTO.getDetailId() != 0) {
            // 将detailId转为其execparentbillid进行过滤
            ModelDataTracer modelDataTracer = ModelDataTracer.create(modelReportColumn.getAnalysisModel());
            DynamicObject detailData = modelDataTracer.queryDetailById(reviewSourceDTO.getDetailId());
            if (detailData == null) {
                throw new KDBizException("detail data not found");
            }
            long detailParentBillId = detailData.getLong("execparentbillid");
            if (detailParentBillId == 0) {
                throw new KDBizException("detail data's parentBillId is null");
            }
            qFilters.add(new QFilter("execparentbillid", "=", detailParentBillId));
        }
        // 期间
        if (reviewSourceDTO.getPeriodId() != 0) {
            Dimension periodDim = modelReportColumn.getAnalysisModelDimension()
                    .getPeriodDim();
            // A period id filters only when the period dimension is a database type; otherwise it
            // is silently ignored.
            if (periodDim.getDimensionType()
                    .isDataBaseType()) {
                qFilters.add(new QFilter(periodDim.getNumber(), "=", reviewSourceDTO.getPeriodId()));
            }
        }
        return qFilters;
    }

    private List<String> buildSelectFields() {
        // The first four fields are needed by processRowData and the click handlers whatever the
        // model's shape. Dimension fields follow the showNumber flag, and all measure fields are
        // requested with true.
        List<String> fields = new ArrayList<>(16);
        fields.add("id");
        fields.add("collectstatus");
        fields.add("datastatus");
        fields.add("execparentbillid");
        fields.addAll(modelReportColumn.buildSelectDimFields(reviewSourceDTO.isShowNumber()));
        fields.addAll(modelReportColumn.buildSelectMeaFields(true));
        return fields;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> allColumns = new ArrayList<>(16);
        try {
            // getColumns can run on its own path, so it initialises from getQueryParam rather than
            // relying on query having run.
            init(this.getQueryParam());
            // id列
            allColumns.add(ReportColumnHelper.createTextColumn("id", "id", false, true));
            Set<String> fixedColumns = getFixedColumnNums();
            // Of the columns designed on the form, only the fixed display columns are kept, so the
            // model's dimension and measure columns supply the rest.
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn) column;
                    String columnFieldKey = reportColumn.getFieldKey();
                    if (fixedColumns.contains(columnFieldKey)) {
                        allColumns.add(column);
                    }
                }
            }
            allColumns.add(ReportColumnHelper.createTextColumn("datastatus", "datastatus", false, true));
            allColumns.add(ReportColumnHelper.createTextColumn("execparentbillid", "subexeclogid", false, true));
            allColumns.addAll(modelReportColumn.createDimensionColumn(reviewSourceDTO.isShowNumber()));
            // Only measures that pass isOrdMeasure become columns, the same set whose numbers
            // queryData hands to MeasureNullToZeroMapFunction.
            allColumns.addAll(modelReportColumn.createMeasureColumn(Measure::isOrdMeasure, true));
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
        return super.getColumns(allColumns);
    }

    /**
     * These keys are the columns FAFReviewSourceFormPlugin writes in processRowData; a key missing
     * here drops that column, and its value then cannot be shown.
     */
    private Set<String> getFixedColumnNums() {
        Set<String> fixedColumns = new HashSet<>(8);
        fixedColumns.add("collectstatus");
        fixedColumns.add("report_review");
        fixedColumns.add("datastatusdesc");
        fixedColumns.add("report_color");
        return fixedColumns;
    }

    private List<QFilter> postProcessQFilters(List<QFilter> qFilters, AnalysisModelDimension analysisModelDimension) {
        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        List<QFilter> processedQFilters = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            // Filters are matched to dimensions by property name. A filter on an unknown property,
            // or on a non-date dimension, is kept unchanged.
            Dimension dimension = dimensionMap.get(qFilter.getProperty());
            if (dimension != null && dimension.getDimensionType() == FAFDimensionTypeEnum.DATE) {
                // 如果是日期类型，将字符串值转为Date
                Object value = qFilter.getValue();
                // Only a non-empty String is converted. It must match "yyyy-MM-dd HH:mm:ss"
                // exactly, and the filter is rebuilt with the same property and compare operator
                // and a Date value; a parse failure becomes a KDBizException carrying the original
                // value.
                if (value instanceof String) {
                    if (StringUtils.isNotEmpty((String) value)) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date dateValue = format.parse((String) value);
                            qFilter = new QFilter(qFilter.getProperty(), qFilter.getCP(), dateValue);
                        } catch (Exception e) {
                            throw new KDBizException(new ErrorCode("", "convert date value " + value + " to Date failed"), e);
                        }
                    }
                }
            }
            processedQFilters.add(qFilter);
        }
        return processedQFilters;
    }
}
