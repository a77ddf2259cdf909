/*
 * Fetches an analysis model's summary rows in two passes and returns a cached result rather than
 * the rows themselves. buildQueryFieldFilters turns the request into output columns and
 * per-dimension "in" filters. querySummaryData then adds the leaf index's condition filter.
 * queryTopNIds scans the matching ids to get both the full count and the ids to keep. A second
 * query loads the chosen columns for just those ids and caches the DataSet, so the result carries
 * the total, the columns and the cache id.
 */
package kd.macc.faf.dataquery.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.BusinessCRCondition;
import kd.macc.faf.dataquery.dto.DataColumn;
import kd.macc.faf.dataquery.dto.DataQueryParam;
import kd.macc.faf.dataquery.dto.DataQueryResult;
import kd.macc.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.model.anamodel.Dimension;
import kd.macc.faf.model.anamodel.Measure;

/**
 * 查询模型汇总数据
 */
public class ModelDataService {
    private static final Log logger = LogFactory.getLog(ModelDataService.class);
    /**
     * Class name passed as the algo key of every queryDataSet call here.
     */
    private static final String ALGO = ModelDataService.class.getName();

    /**
     * Row cap of 100,000, used when the request sets no positive top.
     */
    public static final int MAX_COUNT = 10*10000;

    public DataQueryResult querySummaryData(DataQueryParam param){
        DataQueryResult ret;
        try{
            // A non-null result from validate is a failure and is returned as is, before any query
            // runs.
            ret = param.validate();
            if(ret != null){
                return ret;
            }
            String summaryEntityNum = param.getModelBusinessDynamic().getTableNumber();
            Tuple<List<DataColumn>, QFilter[]> fieldQFiltersTuple = buildQueryFieldFilters(param);
            List<DataColumn> dataColumns = fieldQFiltersTuple.item1;
            // The select list is taken from the columns in the same order, so dimension columns
            // come before measure columns.
            List<String> fields = dataColumns.stream().map(DataColumn::getNumber).collect(Collectors.toList());
            QFilter[] originQFilters = fieldQFiltersTuple.item2;
            logger.info("filters: {}", Arrays.toString(originQFilters));
            // 加上查询末级指标时，对应的维度谓词
            FAFIndex fafIndex = param.getFafIndex().getRoot();
            // Only a leaf index carries a condition; its filter is appended to the dimension
            // filters, so rows must match both.
            if(fafIndex instanceof FAFElementaryIndex){
                BusinessCRCondition crCondition = ((FAFElementaryIndex)fafIndex).getCrCondition();
                if(crCondition != null){
                    QFilter dimQFilter = crCondition.getConditionQFilter();
                    if(dimQFilter !=null){
                        originQFilters = ArrayUtils.add(originQFilters,dimQFilter);
                        logger.info("after add dimFilters: {}", Arrays.toString(originQFilters));
                    }
                }
            }
            // 先查符合条件的ID及总数
            Tuple<Integer, List<Long>> topNIdsTuple = this.queryTopNIds(summaryEntityNum, originQFilters, param.getTop());
            // Count of all matching rows, not only the kept ids: with top 10 and 500 matches it is
            // 500 while ten ids are kept.
            int totalCount = topNIdsTuple.item1;
            // Only a request with no positive top is refused when it is too large. For example,
            // 150,000 matches with top 0 returns failure code 9, while a positive top just cuts
            // the result to top rows.
            if(param.getTop()<=0 && totalCount > MAX_COUNT){
                return DataQueryResult.fail("9", ResManager.loadKDString("查询的数据量太大，请缩小查询条件范围。",
                        "ModelDataService_0", "macc-faf-business", new Object[0]));
            }
            List<Long> topNIds = topNIdsTuple.item2;
            // Reloads only the kept ids with the full field list and caches the DataSet; the try
            // block closes the source DataSet after the cache is made.
            try(DataSet ds= ORM.create().queryDataSet(ALGO, summaryEntityNum, String.join(",", fields),
                    new QFilter("id", "in", topNIds).toArray())){
                CachedDataSet cachedDataSet = ds.cache(new CacheHint());
                ret = DataQueryResult.success();
                ret.setTotal(totalCount);
                ret.setColumns(dataColumns);
                ret.setDataCacheId(cachedDataSet.getCacheId());
            }
        }catch (Exception e){
            // Any failure, including query errors, is logged and returned as a failed result with
            // the exception message instead of being thrown.
            logger.error("querySummaryData error", e);
            ret = DataQueryResult.fail(e.getMessage());
        }
        return ret;
    }

    private Tuple<Integer, List<Long>> queryTopNIds(String summaryEntityNum, QFilter[] qFilters, int topN){
        // A top of zero or less means the default cap, so ids beyond the first 100,000 are
        // dropped.
        if(topN <= 0){
            topN = MAX_COUNT; //默认最多十万
        }
        int totalCount = 0;
        List<Long> topNIds = new ArrayList<>(topN);
        try(DataSet ds= ORM.create().queryDataSet(ALGO, summaryEntityNum, "id", qFilters)){
            // Reads every row even after topN ids are kept, so totalCount is the full match count;
            // only the first topN ids, in DataSet order, are stored.
            for(Row row : ds){
                totalCount++;
                if(totalCount<=topN){
                    topNIds.add(row.getLong("id"));
                }
            }
        }
        return Tuple.create(totalCount, topNIds);
    }


    private Tuple<List<DataColumn>, QFilter[]> buildQueryFieldFilters(DataQueryParam param) {
        Set<String> excludeDimNums = new HashSet<>();
        // Excluded numbers are split on commas without trimming, so spaces around a number stop it
        // from matching.
        if(StringUtils.isNotEmpty(param.getExcludeDimNums())){
            String[] dimNums = param.getExcludeDimNums().split(",");
            excludeDimNums.addAll(Arrays.asList(dimNums));
        }
        //维度列
        Collection<Dimension> allDims = param.getAnalysisModelDimension().getDimensionMap().values();
        List<DataColumn> columns = new ArrayList<>(allDims.size() * 2);
        List<QFilter> qFilters = new ArrayList<>(allDims.size()); //每个维度一个过滤条件，不过不一定有值
        for (Dimension dimension : allDims) {
            // 过滤条件
            String dimNumber = dimension.getNumber();
            //维度过滤条件
            if (param.getDimFilters() != null) {
                Object[] dimValues = param.getDimFilters().get(dimNumber);
                // A dimension with no filter values, or an empty array, adds no filter.
                if (dimValues != null && dimValues.length != 0) {
                    qFilters.add(new QFilter(dimNumber, "in", dimValues));
                }
            }
            // Excluded dimensions are skipped only as columns; their filter was already added
            // above, so they still narrow the rows.
            if (excludeDimNums.contains(dimNumber)) {
                continue;
            }
            DataColumn column = new DataColumn();
            String columnNumber = dimNumber;
            // Database-typed dimensions with a name property show the referenced name: dimension
            // d1 with name property name gives column d1.name.
            if (dimension.getDimensionType().isDataBaseType() && StringUtils.isNotEmpty(dimension.getNameProperty())) {
                columnNumber = dimNumber + "." + dimension.getNameProperty();
            }
            column.setNumber(columnNumber);
            column.setName(dimension.getName());
            columns.add(column);
        }
        //指标列
        List<Measure> allOrdMeasures = param.getAnalysisModelMeasure().getOrdMeasureList();
        // When measure numbers are given, the ordinary measure list is cut in place with removeIf
        // to just those numbers; an empty setting keeps them all.
        if (StringUtils.isNotEmpty(param.getMeasureNumbers())) { //只保留需要指定的指标列
            String[] specifyMeasureNums = param.getMeasureNumbers().split(",");
            Set<String> specifyMeasureNumSet = new HashSet<>(Arrays.asList(specifyMeasureNums));
            allOrdMeasures.removeIf(measure -> !specifyMeasureNumSet.contains(measure.getNumber()));
        }
        allOrdMeasures.forEach(measure -> {
            DataColumn column = new DataColumn();
            column.setNumber(measure.getNumber());
            column.setName(measure.getName());
            columns.add(column);
        });
        return Tuple.create(columns, qFilters.toArray(new QFilter[0]));
    }


}
