/*
 * Builds the drill-down detail report for one summary row of an analysis model. It reads that
 * summary record and the detail records behind it, unions the two, groups the rows by the model's
 * dimension fields and runs each row through a measure mapping. The report filter is read once by
 * init into a DTO and a column helper, and both query and getColumns read that shared state.
 * Whichever of query or getColumns runs first fills that state; later calls reuse it even if the
 * filter changes.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dataquery.ModelDataTracer;
import kd.macc.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.faf.dataquery.func.DataQueryDetailGroupFunction;
import kd.macc.faf.dataquery.func.MeasureNullToZeroMapFunction;
import kd.macc.faf.enums.DataRangeEnum;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.model.anamodel.Measure;
import kd.macc.faf.util.ReportColumnHelper;

public class FAFDataQueryDetailListPlugin extends AbstractReportListDataPlugin {
    /**
     * Column and field helper for the selected model; stays null until init runs.
     */
    private ModelReportColumn modelReportColumn;
    /**
     * Filter values captured by init: model, summary id, sub-execution log id, show-number flag,
     * data range and detail ids.
     */
    private FAFDataQueryDetailDTO queryDetailDTO;

    /**
     * 报表每次加载数据、加载列头等操作会多次调用该方法
     */
    private void init(ReportQueryParam reportQueryParam) {
        FilterInfo paramFilter = reportQueryParam.getFilter();
        // The state is built only while either field is null, so once both are set, a later filter
        // with another model or summary id is not read.
        if (this.modelReportColumn == null || this.queryDetailDTO == null) {
            long modelId = paramFilter.getLong("analysis_model");
            this.queryDetailDTO = new FAFDataQueryDetailDTO();
            this.queryDetailDTO.setModelId(modelId);
            this.queryDetailDTO.setSummaryId(paramFilter.getLong("summaryid"));
            this.queryDetailDTO.setSubExecLogId(paramFilter.getLong("subexeclogid"));
            this.queryDetailDTO.setShowNumber(paramFilter.getBoolean("shownumber"));
            this.queryDetailDTO.setDataRange(paramFilter.getString("datarange"));
            // Raw cast of the filter value; queryDetailData later reads it back as a list of ids.
            this.queryDetailDTO.setDetailIds((List) paramFilter.getValue("detailids"));
            this.modelReportColumn = ModelReportColumn.create(Long.valueOf(modelId));
        }
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        try {
            // init must run before queryData, which reads both fields without null checks.
            init(reportQueryParam);
            return queryData();
        } catch (KDBizException e) {
            PluginExceptionHelper.throwKDBizException(e);
            return null;
        }
    }

    /**
     * 汇总id + 明细id
     */
    private DataSet queryData() {
        // Both queries start from the same field list and then append the same three columns in
        // the same order, so their rows line up for the union.
        List<String> commonSelectFields = buildCommonSelectFields(queryDetailDTO.isShowNumber());
        DataSet summaryDataSet = querySummaryData(commonSelectFields);
        DataSet detailDataSet = queryDetailData(commonSelectFields);
        // The union depends on matching columns; the summary query fills sourceformid,
        // sourcebillid and subexeclogid with constants to match the detail query.
        DataSet dataSet = summaryDataSet.union(detailDataSet);
        //合并同维度的子执行记录
        String[] groupFields = modelReportColumn.getAnalysisModelDimension().getDimensionNumberList().toArray(new String[0]);
        // Group keys are the model's dimension numbers, so rows with equal dimension values form
        // one group, which DataQueryDetailGroupFunction reduces using the model's measures.
        dataSet = dataSet.groupBy(groupFields).reduceGroup(new DataQueryDetailGroupFunction(dataSet.getRowMeta(),
                modelReportColumn.getAnalysisModelMeasure()));

        // The mapping gets the row meta of the grouped dataset and the ordinary measure numbers
        // only.
        dataSet = dataSet.map(new MeasureNullToZeroMapFunction(dataSet.getRowMeta(),
                modelReportColumn.getAnalysisModelMeasure().getOrdMeasureNumberList()));
        return dataSet;
    }

    private List<String> buildCommonSelectFields(boolean showDimNumber) {
        List<String> fields = new ArrayList<>(16);
        fields.add("id");

        fields.add("collectstatus");
        fields.add("datastatus");
        fields.addAll(modelReportColumn.buildSelectDimFields(showDimNumber));
        fields.addAll(modelReportColumn.buildSelectMeaFields(true));

        return fields;
    }

    private DataSet querySummaryData(List<String> commonSelectFields) {
        Long summaryId = queryDetailDTO.getSummaryId();
        String summaryEntityNumber = modelReportColumn.getModelBusinessDynamic().getTableNumber();
        // Matches the single summary record by id.
        QFilter summaryQFilter = new QFilter("id", "=", summaryId);

        List<String> summarySelectFields = new ArrayList<>(commonSelectFields.size());
        summarySelectFields.addAll(commonSelectFields);
        // Placeholder columns: a blank string and two zeros stand in for the detail-only fields so
        // the summary row has the same shape.
        summarySelectFields.add("' ' as sourceformid");
        summarySelectFields.add("0 as sourcebillid");
        summarySelectFields.add("0 as subexeclogid");
        String selectFields = String.join(",", summarySelectFields);

        return QueryServiceHelper.queryDataSet("FAFDataQueryDetailListPlugin_summary", summaryEntityNumber,
                selectFields, summaryQFilter.toArray(), null);
    }

    /**
     * 查询传入的明细ids对应的明细数据 and 同汇总行的所有明细
     */
    private DataSet queryDetailData(List<String> commonSelectFields) {
        List<Long> detailIds = queryDetailDTO.getDetailIds();
        Long summaryId = queryDetailDTO.getSummaryId();
        String dataRange = queryDetailDTO.getDataRange();
        String detailEntityNumber = modelReportColumn.getModelBusinessDynamic().getTableNumber_d();

        ModelDataTracer modelDataTracer = ModelDataTracer.create(modelReportColumn.getAnalysisModel());
        // 汇总行的所有明细
        QFilter[] detailQFilters = modelDataTracer.buildSummaryDimQFilter(summaryId);
        /**
         *  如果detailQFilters为null构造一个[1=0]的QFilter
         *  防止detailQFilters为null时，查询出大量无用数据
         */
        if (detailQFilters == null) {
            // A 1=0 filter makes the query return no rows instead of running without any
            // condition.
            detailQFilters = new QFilter[] {QFilter.of("1=0")};
        }

        // 只获取源数据汇总的明细
        if (DataRangeEnum.SOURCE.getCode().equals(dataRange)) {
            QFilter dataStatusQFilter = new QFilter("datastatus", "=", Long.parseLong(DataStatusEnum.SOURCE.getCode()));
            detailQFilters = ArrayUtils.add(detailQFilters, dataStatusQFilter);
        }

        long subExecLogId = queryDetailDTO.getSubExecLogId();
        // For a positive sub-execution log id, only details from earlier sub-executions or with no
        // log id are kept; for id 5, rows with 3, 0 or null pass, rows with 5 or 7 do not.
        if (subExecLogId > 0) {
            QFilter subExecLogQFilter = new QFilter("subexeclogid", "<", subExecLogId)
                    .or("subexeclogid", "is null", null)
                    .or("subexeclogid", "=", 0);
            detailQFilters = ArrayUtils.add(detailQFilters, subExecLogQFilter);
        }

        // 明细数据id
        if (!CollectionUtils.isEmpty(detailIds)) {
            QFilter idsQFilter = new QFilter("id", "in", detailIds);
            detailQFilters = ArrayUtils.add(detailQFilters, idsQFilter);
        }

        List<String> detailSelectFields = new ArrayList<>(commonSelectFields.size());
        detailSelectFields.addAll(commonSelectFields);

        detailSelectFields.add("sourceformid");
        detailSelectFields.add("sourcebillid");
        detailSelectFields.add("subexeclogid");
        String selectFields = String.join(",", detailSelectFields);
        // Detail rows are ordered by subexeclogid, newest first.
        String orderBy = String.format("%s desc", "subexeclogid");

        return QueryServiceHelper.queryDataSet("FAFDataQueryDetailListPlugin_detail", detailEntityNumber,
                selectFields, detailQFilters, orderBy);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Columns are built in a fixed order: four hidden text columns, then collectstatus and
        // datastatus taken from the incoming columns, then the dimension columns and the ordinary
        // measure columns.
        List<AbstractReportColumn> allColumns = new ArrayList<>(16);
        try {
            init(getQueryParam());
            allColumns.add(ReportColumnHelper.createTextColumn("id", "id", false, true));
            allColumns.add(ReportColumnHelper.createTextColumn("sourceformid", "sourceformid", false, true));
            allColumns.add(ReportColumnHelper.createTextColumn("sourcebillid", "sourcebillid", false, true));
            allColumns.add(ReportColumnHelper.createTextColumn("subexeclogid", "subexeclogid", false, true));

            Set<String> fixedColumnNum = new HashSet<>(4);
            fixedColumnNum.add("collectstatus");
            fixedColumnNum.add("datastatus");
            // Incoming columns that are not ReportColumn, or whose field key is not one of the two
            // status keys, are dropped.
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn) column;
                    String columnFieldKey = reportColumn.getFieldKey();
                    if (fixedColumnNum.contains(columnFieldKey)) {
                        allColumns.add(column);
                    }
                }
            }
            allColumns.addAll(modelReportColumn.createDimensionColumn(queryDetailDTO.isShowNumber()));
            allColumns.addAll(modelReportColumn.createMeasureColumn(Measure::isOrdMeasure, false));
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
        return super.getColumns(allColumns);
    }
}
