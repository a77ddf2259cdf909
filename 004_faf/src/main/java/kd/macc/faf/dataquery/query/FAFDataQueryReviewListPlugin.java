/*
 * Supplies the rows of a drill-through data-query report over an analysis model, reading its
 * summary table and, for the source range, its detail table too. init lazily builds the column
 * model and a query DTO from the report filter, and every other method then reads these two shared
 * fields. For other ranges, queryBatchBy first selects only ids under the combined filters and
 * sets the batch sizes, and query then loads the full fields for the ids of the current batch. For
 * the source range, batching is switched off and queryAll merges summary rows with source-status
 * detail rows, grouped by dimension. Each result set passes through a display map function, and
 * for CK-backed tables an optimize task must succeed within ten seconds before data is read.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.bservice.helper.ReportViewHelper;
import kd.macc.faf.dataquery.dto.FAFDataQuerySummaryDTO;
import kd.macc.faf.dataquery.func.FAFReportQueryReviewDetailMapFunction;
import kd.macc.faf.dataquery.func.SummarySourceDetailGroupFunction;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DataRangeEnum;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.exception.ReportQueryException;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.Dimension;
import kd.macc.faf.model.anamodel.Measure;
import kd.macc.faf.qfilter.QFilterHelper;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.ReportColumnHelper;

/**
 * 
 * <p>数据查询的联查，对于汇总表而言，是联查源始表
 * <p>对于源始表而言，是查源始表
 * 
 *
 */
public class FAFDataQueryReviewListPlugin extends AbstractReportListDataPlugin {

	/**
	 * Static, so one cached pool is shared by all plugin instances, and each CK check submits one
	 * optimize task to it.
	 */
	private static final ThreadPool ckTaskThreadPool = ThreadPools.newCachedThreadPool("checkCKSummaryMerged");
	
	private ModelReportColumn modelReportColumn;
	private FAFDataQuerySummaryDTO querySummaryDTO;
	
	// 缓存的列信息
	private List<AbstractReportColumn> allColumns;
	
	/**
	 * Builds state only while either field is null, so the filter of the first call decides the
	 * model and DTO for the life of this instance; later calls reuse them.
	 */
	private void init(ReportQueryParam reportQueryParam) {
		if (modelReportColumn == null || querySummaryDTO == null) {
			FilterInfo paramFilter = reportQueryParam.getFilter();
			long modelId = paramFilter.getLong("anamodel");
			modelReportColumn = ModelReportColumn.create(modelId);
			querySummaryDTO = new FAFDataQuerySummaryDTO();
			querySummaryDTO.setModelId(modelId);
			querySummaryDTO.setShowNumber(paramFilter.getBoolean("shownumber"));
			querySummaryDTO.setDataRange(paramFilter.getString("datarange"));
			querySummaryDTO.setFilterInfo(reportQueryParam.getFilter());
			querySummaryDTO.setCustomFilter(reportQueryParam.getCustomFilter());
			
			AnalysisModelDimension analysisModelDimension = modelReportColumn.getAnalysisModelDimension();
			querySummaryDTO.setOrgDim(analysisModelDimension.getOrgDim());
			querySummaryDTO.setPeriodDim(analysisModelDimension.getPeriodDim());
			
			// The table number of the model's business dynamic becomes the entity name for all ORM
			// queries on the summary table.
			querySummaryDTO.setSummaryEntityNum(modelReportColumn.getModelBusinessDynamic().getTableNumber());
		}
	}

	/**
	 * 指定id查询
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable{
		try {
			init(reportQueryParam);
			
			// For the source range, queryBatchBy returned null with large data off, so the whole
			// result is produced here through queryAll.
			if (DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
				return queryAll(reportQueryParam);
			}
			
			String orgDimNumber = querySummaryDTO.getOrgDim().getNumber();
			List<String> selectFields = buildSelectFields();
			IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();			
			// The current batch rows come from the id-only DataSet returned by queryBatchBy, so
			// only "id" is read from each row.
			List<Long> currentBatchRows = (List<Long>)byBatchInfo.getCurrentBatchRows().stream().map(row -> row.getLong("id")).collect(Collectors.toList());
	    	ORM orm = ORM.create();
	    	QFilter[] idQFilters = new QFilter("id", QCP.in, currentBatchRows).toArray();
	    	// Passes the org dimension field as the final argument, the same as the id query in
	    	// queryBatchBy.
	    	DataSet dataSet = orm.queryDataSet("query_by_ids", querySummaryDTO.getSummaryEntityNum(), String.join(",", selectFields), idQFilters, orgDimNumber);
			return processReportQueryDataSetForDisplay(dataSet);
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
		// Reached only if the exception helper returns without throwing.
		return null;
	}

	///////////////分批查询
	@Override
	public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
		try {
			init(reportQueryParam);
			
			if (DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
				IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
				if (byBatchInfo instanceof ReportBatchQueryInfo) {
					((ReportBatchQueryInfo) byBatchInfo).setLargeData(false);
				}
				// Returns no id set, which leaves the source range to query and so to queryAll.
				return null;
			}
			
			String orgDimNum = querySummaryDTO.getOrgDim().getNumber();
			QFilter[] queryFilter = getQueryFilter();
			// The CK check receives only the period filter, built before header filters are added.
			checkCKSummaryMerged(getPeriodQueryFilter());
			// The result lists header filters first, followed by the base filters.
			queryFilter = addHeaderFilters(reportQueryParam, queryFilter);
	    	ORM orm = ORM.create();
		 	// Only ids are selected here; query loads the display fields one batch at a time.
		 	DataSet dataSet = orm.queryDataSet("query_batch", querySummaryDTO.getSummaryEntityNum(), "id", queryFilter, orgDimNum);	
		 	// 设置每批行数及最大缓存行数
		 	IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
			// Batches hold 1000 ids, and at most 100000 rows are cached.
			byBatchInfo.setCountPerBatch(1000);
			byBatchInfo.setMaxRowCountCached(100000);
			return dataSet;
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
		return null;
	}
	 
	/**
	 * 是否是查询 CK 汇总
	 * 
	 * @return
	 */
	private boolean isQueryCKSummary() {
		return DataBaseType.FAF_CK == modelReportColumn.getModelBusinessDynamic().getDataBaseType();
	}
    
    /**
     * 优化CK表
     * 
     * @param queryQFilter
     */
    private void checkCKSummaryMerged(QFilter queryQFilter) {
    	// Tables that are not CK-backed skip the check entirely.
    	if (isQueryCKSummary()) {
    		String summaryTableNum = this.modelReportColumn.getModelBusinessDynamic().getTableNumber();
    		List<String> groupFields = this.modelReportColumn.getAnalysisModelDimension().getDimensionNumberList();
    		Future<OptimizeCKSummaryTableTask.Result> futureResult = 
    				ckTaskThreadPool.submit(new OptimizeCKSummaryTableTask(summaryTableNum, queryQFilter, groupFields));
    		String errorMessage = ResManager.loadKDString("分析模型正在执行汇总，请稍后再试。", "FAFDataQueryReviewListPlugin_9", "macc-faf-formplugin", new Object[]{}); 
    		try {
				// Waits at most 10 seconds; a timeout, a null or unsuccessful result, or any other
				// exception all end in a ReportQueryException carrying the same "summary in
				// progress" message, since the catch also wraps the exception thrown inside the
				// try.
				OptimizeCKSummaryTableTask.Result optimizeResult = futureResult.get(10, TimeUnit.SECONDS);
				if (optimizeResult == null || !optimizeResult.isSuccess()) {
					throw new ReportQueryException(errorMessage);
				}
			} catch (Exception e) {
				throw new ReportQueryException(e, errorMessage);
			}    		
    	}
    }

	@SuppressWarnings("unchecked")
	public DataSet queryAll(ReportQueryParam reportQueryParam) {
		try {
			init(reportQueryParam);
			// Runs the CK check for both ranges, because this path does not go through
			// queryBatchBy.
			checkCKSummaryMerged(getPeriodQueryFilter());
			// 构建查询字段
			List<String> selectFieldList = buildSelectFields();
			String selectFields = String.join(",", selectFieldList);

			// 构建查询条件
			QFilter[] queryFilter = getQueryFilter();
			queryFilter = addHeaderFilters(reportQueryParam, queryFilter);
			ORM orm = ORM.create();
		 	DataSet dataSet = null;
		 	// Only the source range needs the merged summary-and-detail query; every other range
		 	// reads the summary table directly.
		 	if (DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
		 		dataSet = querySourceSummary(selectFields, queryFilter);
		 	} else {
			 	String orgDimNumber = querySummaryDTO.getOrgDim().getNumber();
			 	dataSet = orm.queryDataSet("query_all", querySummaryDTO.getSummaryEntityNum() , selectFields, queryFilter, orgDimNumber);
		 	}
		 	return processReportQueryDataSetForDisplay(dataSet);
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
		return null;
	}
	
	/**
	 * 汇总源始：查询数据表合并数据
	 * 
	 * @param selectFields
	 * @param queryFilter
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private DataSet querySourceSummary(String selectFields, QFilter[] queryFilter) {
		// Both tables are queried with the same select field list, which gives the two DataSets
		// matching columns for the union below.
		ModelBusinessDynamic analysisModelTable = modelReportColumn.getModelBusinessDynamic();
		String detailEntityNum = analysisModelTable.getTableNumber_d();
		String summaryEntityNum = analysisModelTable.getTableNumber();
		
		// 构建查询汇总表的查询条件
		QFilter[] summaryQFilters = queryFilter;
		
		// 构建查询明细表的查询条件
		QFilter sourceDataQFilter = new QFilter("datastatus", "=", Long.parseLong(DataStatusEnum.SOURCE.getCode()));
		// The source-status condition applies only to the detail table; summary rows are filtered
		// by the report conditions alone.
		QFilter[] detailQFilters = ArrayUtils.addAll(queryFilter, new QFilter[]{sourceDataQFilter});
		
		DataSet summaryDataSet = QueryServiceHelper.queryDataSet("query_summary", summaryEntityNum, selectFields, summaryQFilters, null);
		DataSet detailDataSet = QueryServiceHelper.queryDataSet("query_detail", detailEntityNum, selectFields, detailQFilters, null);
		// Rows are grouped on every dimension, so each group holds all summary and detail rows
		// that share one dimension combination, and the group function reduces them using the
		// summary row meta and the model's measures.
		String[] groupFields = modelReportColumn.getAnalysisModelDimension().getDimensionNumberList().toArray(new String[0]);
		return summaryDataSet.union(detailDataSet).groupBy(groupFields)
				.reduceGroup(new SummarySourceDetailGroupFunction(summaryDataSet.getRowMeta(), modelReportColumn.getAnalysisModelMeasure()));
	}

	/**
	 * 加上对表头筛选的查询条件
	 * 
	 * @param reportQueryParam
	 * @param queryFilter
	 * @return
	 */
	private QFilter[] addHeaderFilters(ReportQueryParam reportQueryParam, QFilter[] queryFilter) {
		// Header filters are computed against the cached columns, so they are built before the
		// caller's filters are appended.
		List<QFilter> filters = ReportViewHelper.getHeadFilters(reportQueryParam, getColumns());
		filters.addAll(Arrays.asList(queryFilter));
		return filters.toArray(new QFilter[0]);
	}
	
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> defCols) throws Throwable {
		// Ignores the framework's default columns and always returns this plugin's cached list.
		return getColumns();
	}

	/*
	 * 构建报表列，构建后缓存
	 */
	public List<AbstractReportColumn> getColumns() {
		try {
			// Built once per instance; building relies on init having already set
			// modelReportColumn and querySummaryDTO.
			if (allColumns != null) {
				return allColumns;
			}
			allColumns = new ArrayList<>();
			// The first column is the drill-through link, followed by id and collectstatus, which
			// match the first two select fields.
			allColumns.add(ReportColumnHelper
					.createTextColumn("field_review_detail", ResManager.loadKDString("联查", "FAFDataQueryReviewListPlugin_0", "macc-faf-formplugin", new Object[0]), true, false));
			allColumns.add(ReportColumnHelper.createTextColumn("id", "id", false, true));
			allColumns.add(ReportColumnHelper.createTextColumn("collectstatus", "collectstatus", false, true));
			allColumns.addAll(modelReportColumn.createDimensionColumn(querySummaryDTO.isShowNumber()));
			allColumns.addAll(modelReportColumn.createMeasureColumn(Measure::isOrdMeasure, true));
			// Calculated measures are left out for the source range, which shows only ordinary
			// measures.
			if (!DataRangeEnum.SOURCE.getCode().equals(querySummaryDTO.getDataRange())) {
				allColumns.addAll(modelReportColumn.createMeasureColumn(Measure::isCalcMeasure, false));
			}
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
		return allColumns;
	}

	/**
	 * 查询之后处理返回的数据集
	 * 
	 * @param dataSet
	 * @return
	 */
	private DataSet processReportQueryDataSetForDisplay(DataSet dataSet) {
		// The map function is built from the row meta of the incoming set, so it fits whichever
		// query produced the rows.
		dataSet = dataSet.map(new FAFReportQueryReviewDetailMapFunction(dataSet.getRowMeta()));
		return dataSet;
	}

	/**
	 * 构建查询条件，包括：
	 * 1、期间或时间条件
	 * 2、自定义过滤条件
	 * 3、组织条件
	 * 4、科目条件
	 * 5、其他多选基础资料条件
	 */
	private QFilter[] getQueryFilter() {
		FilterInfo filterInfo = querySummaryDTO.getFilterInfo();
		List<QFilter> queryFilters = new ArrayList<QFilter>(); 
		// 处理时间或者期间维度
		queryFilters.add(getPeriodQueryFilter());
		queryFilters.addAll(querySummaryDTO.getCustomFilter());
		// 处理公司维度
		Dimension orgDim = querySummaryDTO.getOrgDim();
		FilterItemInfo orgItem = filterInfo.getFilterItem("org");
		// With no org filter item at all, no org condition is added; an empty selection falls back
		// to the user's permitted orgs unless the user has permission on all orgs.
		if (orgItem != null) {// 对公司权限过滤
			DynamicObjectCollection orgDys = (DynamicObjectCollection) orgItem.getValue();
			if (!CollectionUtils.isEmpty(orgDys)) {
				queryFilters.add(new QFilter(orgDim.getNumber(), QCP.in, orgDys.stream().map(org -> org.getLong("id")).collect(Collectors.toList())));
			} else {// 没有选择公司，就按照用户的当前组织权限过滤
				OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("faf_data_query", "faf");
				if (!permOrgResult.hasAllOrgPerm()) {
					queryFilters.add(new QFilter(orgDim.getNumber(), QCP.in, permOrgResult.getPermOrgs()));
				}
			}
		}
		
		Set<Long> accountIds = new HashSet<>(16);
		QFilter accountQFilter = null;
		// 暂时只处理科目维度
		AnalysisModelDimension analysisModelDimension = modelReportColumn.getAnalysisModelDimension();
		Dimension accountDim = analysisModelDimension.getAccountDim();
		FilterItemInfo accountItem = filterInfo.getFilterItem("accountstorage");
		if (accountDim != null && accountItem != null) {
			// 这个就是存的item的id
			String accountIdStr = (String) accountItem.getValue();
			// The value is a comma-separated id string, for example "101,102" becoming {101, 102};
			// a non-numeric part makes Long.valueOf throw.
			if(StringUtils.isNotEmpty(accountIdStr)) {
				accountIds.addAll(Arrays.stream(accountIdStr.split(","))
						.map(Long::valueOf).collect(Collectors.toList()));
				accountQFilter = new QFilter(accountDim.getNumber(), QCP.in, accountIds);
			}
		}
		// For accounts from bd_accountview, matching is done by master id, so a row referring to
		// any version of a selected account passes; other account sources use the plain id
		// condition.
		if (accountQFilter != null && isShouldBeVersioned(accountDim)) {
			Set<Long> accountMasterIds = getMasterIdsOfAccount(accountIds);
			QFilter accountVersionQFilter = new QFilter(String.format("%s.masterid",accountDim.getNumber()), QCP.in, accountMasterIds);
			queryFilters.add(accountVersionQFilter);
		} else if (accountQFilter != null){
			queryFilters.add(accountQFilter);
		}
		
		// 处理其他多选基础资料
		Map<String, QFilter> commFilterMap = filterInfo.getCommFilter();
		if (!CollectionUtils.isEmpty(commFilterMap)) {
			// Only the common filter stored under the summary table number is applied.
			QFilter commFilter = commFilterMap.get(this.modelReportColumn.getModelBusinessDynamic().getTableNumber());
			if (commFilter != null) {
				queryFilters.add(commFilter);
			}
		}
		return queryFilters.toArray(new QFilter[0]);
	}
	
	/**
	 * 是否应该使用masterId进行过滤
	 * 
	 * @param accountDim
	 * @return
	 */
	private boolean isShouldBeVersioned(Dimension accountDim) {
		if (accountDim != null && "bd_accountview".equals(accountDim.getSrcEntityNum())) {
			return true;
		}
		return false;
	}

	/**
	 * 获取科目维度成员主版本Masterid集合
	 * 
	 * @param accountIds
	 * @return
	 */
	private Set<Long> getMasterIdsOfAccount(Set<Long> accountIds) {
		// A set is used because several account ids can share one master id.
		Set<Long> accountMasterIds = new HashSet<>(accountIds.size());
		QFilter accountIdQFilter = new QFilter("id", QCP.in, accountIds);
		DataSet dataSet = ORM.create().queryDataSet("query_account", "bd_accountview", "id,masterid", accountIdQFilter.toArray(), null);
		try {
			for (Row row : dataSet) {
				accountMasterIds.add(row.getLong("masterid"));
			}
		} finally {
			// The DataSet is closed in finally, so it is released even if reading a row fails.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return accountMasterIds;
	}

	/**
	 * 构建期间查询条件
	 * 
	 * @return
	 */
	private QFilter getPeriodQueryFilter() {
		// 处理时间或者期间维度
		FilterInfo filterInfo = querySummaryDTO.getFilterInfo();
		Dimension periodDim = querySummaryDTO.getPeriodDim();
		String periodDimNum = periodDim.getNumber();
		FAFDimensionTypeEnum dimensionType = periodDim.getDimensionType();
		QFilter periodQFilter = null;
		// Period, base-data and assistant-data dimensions take a single selected member; a date
		// dimension takes an optional range.
		switch (dimensionType) {
		case DATABASE:
		case PERIOD:
		case ASSISTANTDATA:
			String periodFieldNumber = FAFDataQueryReviewFormPlugin.getPeriodFieldNumber(periodDim);
			FilterItemInfo periodItem = filterInfo.getFilterItem(periodFieldNumber);
			if (periodItem != null) {
				DynamicObject period = (DynamicObject) periodItem.getValue();
				if (period != null) {
					periodQFilter = QFilterHelper.andConcat(periodQFilter, new QFilter(periodDimNum, QCP.equals, period.getLong("id")));
				}
			}
			break;
		case DATE:
			FilterItemInfo startDateItem = filterInfo.getFilterItem("startdate");
			if (startDateItem != null) {
				Date startDate = (Date) startDateItem.getValue();
				if (startDate != null) {
					// The start date is inclusive.
					periodQFilter = QFilterHelper.andConcat(periodQFilter, new QFilter(periodDimNum, QCP.large_equals, startDate));
				}
			}
			FilterItemInfo endDateItem = filterInfo.getFilterItem("enddate");
			if (endDateItem != null) { 
				Date endDate = (Date) endDateItem.getValue();
				if (endDate != null) {
					// The upper bound is exclusive: an end date of 31 Jan gives "< 1 Feb", so rows
					// at any time on 31 Jan are kept.
					periodQFilter = QFilterHelper.andConcat(periodQFilter, new QFilter(periodDimNum, QCP.less_than, DateUtil.getNextDay(endDate, 1)));//结束日期加一天
				}
			}
			break;
		default:// 不支持的维度类型
			// Any other dimension type aborts the query with a business exception.
			throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间。", "FAFDataQueryReviewListPlugin_1", "macc-faf-formplugin", new Object[0]));
		}
		return periodQFilter;
	}

	/**
	 * 构建查询字段
	 * 包括：id，归集状态，维度，度量
	 * 
	 * @return
	 */
	private List<String> buildSelectFields() {
		// The order is id, collectstatus, dimensions, then measures, and the same list serves both
		// summary and detail queries.
		List<String> fields = new ArrayList<>(16);
		fields.add("id");
		fields.add("collectstatus");
		fields.addAll(modelReportColumn.buildSelectDimFields( querySummaryDTO.isShowNumber()));
		fields.addAll(modelReportColumn.buildSelectMeaFields(false));
		return fields;
	}
}
