/*
 * Reads analysis models (pa_analysismodel) and their dimension and measure entries. Some methods
 * load the full model and walk dimension_entry and measure_entry; others query only a few columns,
 * often filtered on dimension_entry.necessity_dim, the code that marks a dimension's role in the
 * model. getModelSystemSourceInfo checks dimension mappings first and falls back to measure
 * mappings through FAFDimensionHelper and FAFMeasureHelper. getBaseQFilter and getBaseEntityId
 * both call getDimension to find the dimension for a necessity code, then read its type to build a
 * filter or name a base entity.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

/**
 * @Description 分析模型helper
 */
public class FAFAnalysisModelHelper {
    private static final Log logger = LogFactory.getLog(FAFAnalysisModelHelper.class);
    /**
     * 根据id查询分析模型的维度，指标
     * @param id 分析模型ID
     * @return 维度和指标数组
     */
    public static Map<String, DynamicObject[]> queryDimensionAndMeasureById(Object id) {

        // Loads the whole model with its entries so that both arrays below follow entry order.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("pa_analysismodel"));

        DynamicObjectCollection dimensionCOls = analysisModel.getDynamicObjectCollection("dimension_entry");
        // Arrays are sized to the entry counts and filled in order, so index i in dimList holds
        // the dimension of the i-th entry.
        DynamicObject[] dimList = new DynamicObject[dimensionCOls.size()];
        int i = 0;
        for (DynamicObject entry : dimensionCOls) {
            dimList[i] = entry.getDynamicObject("dimension");
            i++;
        }

        DynamicObjectCollection measureCols = analysisModel.getDynamicObjectCollection("measure_entry");
        DynamicObject[] measureList = new DynamicObject[measureCols.size()];
        i = 0;
        for (DynamicObject entry : measureCols) {
            measureList[i] = entry.getDynamicObject("measure");
            i++;
        }

        // The keys are dimensionmapentry and measuremapentry, not the source entry names, so
        // callers must read these keys.
        Map<String, DynamicObject[]> map = new HashMap<>(2);
        map.put("dimensionmapentry", dimList);
        map.put("measuremapentry", measureList);
        return map;
    }

    public static DynamicObject loadAnalysisModel(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "pa_analysismodel");
    }
    public static String queryTableNumber(Object id) {
        // Only tablenumber is read; a missing model gives null.
        DynamicObject model = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber", new QFilter[]{new QFilter("id", QCP.equals, id)});
        if (model != null ) {
            return model.getString("tablenumber");
        }
        return null;
    }

    /**
     * 根据分析系统分组信息，批量查询分析模型
     * @param anaSystemIds 分组IDs
     * @return 返回系统分组对应的分析模型列表
     */
    public static DynamicObjectCollection queryModelByAnaSystem(Object... anaSystemIds){
        // Matches every model whose analysis_system is among the given IDs; no ordering is
        // applied.
        return QueryServiceHelper.query("pa_analysismodel",
            "id,name,analysis_system", new QFilter("analysis_system", QCP.in, anaSystemIds).toArray(), null);
    }

    /**
     * 根据分析模型IDs批量查询分析维度中必输维度和选输维度的维度分布
     * @param modelIds 分析模型ID
     * @return 结果为 { modelId:{ dmIdOfnDim:Necessity, dmIdOfnDim1:Necessity... } }
     */
    public static Map<Long,Map<Long,String>> queryOrgAndPeriodDimension(Long[] modelIds){
        QFilter modelFilter = new QFilter("id",QCP.in, modelIds);
        // Only entries with necessity code "0" or "1" are returned, so each inner map holds only
        // those dimensions.
        QFilter necessityFilter = new QFilter("dimension_entry.necessity_dim", QCP.in, new String[] { "0", "1"});
        // A model with no matching entry gets no key at all rather than an empty map.
        Map<Long,Map<Long,String>> dataMap = new HashMap<>(modelIds.length);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrgAndPeriodDimension",
            "pa_analysismodel", "id,dimension_entry.dimension,dimension_entry.necessity_dim", new QFilter[]{modelFilter,necessityFilter},null)) {
            if (dataSet != null) {
                // The query returns one row per matching entry. Rows of the same model merge into
                // one inner map keyed by dimension ID, and a repeated dimension overwrites the
                // earlier code.
                for (Row row : dataSet) {
                    Long modelId = row.getLong("id");
                    Map<Long,String> dimMap = dataMap.get(modelId);
                    if (dimMap == null) {
                        dimMap = new HashMap<>(2);
                        dataMap.put(modelId, dimMap);
                    }
                    dimMap.put(row.getLong("dimension_entry.dimension"), row.getString("dimension_entry.necessity_dim"));
                }
            }
        }
        return dataMap;
    }

    /**
     * 查询分析模型中，必输维度分布
     * @param modelId 模型ID
     * @return 必输维度ID集合
     */
    public static Set<Long> queryModelNecessityDimension(Long modelId){
        Set<Long> necessityDimensionSet = new HashSet<>(3);
        // A null ID yields an empty set without querying.
        if(modelId == null){
            return necessityDimensionSet;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PAAnalysisModelHelper.queryModelNecessityDimension",
            "pa_analysismodel", "dimension_entry.dimension,dimension_entry.necessity_dim",
            new QFilter[]{new QFilter("id",QCP.equals,modelId)},null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String nececssity = row.getString("dimension_entry.necessity_dim");
                    // Any code that DimensionNecessityEnum recognizes counts as required;
                    // unrecognized or empty codes are skipped.
                    DimensionNecessityEnum enums = DimensionNecessityEnum.getEnum(nececssity);// 是否是必输
                    if(enums != null){
                        necessityDimensionSet.add(row.getLong("dimension_entry.dimension"));
                    }
                }
            }
        }
        return necessityDimensionSet;
    }

    /**
     * 根据分析模型ID查询必选维度时间信息维度
     * @param modelId 模型ID
     * @return DynamicObject(id,dimension.dimensiontype, dimension.dimensionsource, dimension.group)
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long modelId){
        QFilter idFilter = new QFilter("id",QCP.equals,modelId);
        // Restricts the entry to the period necessity code, so the row carries that dimension's
        // type, source and group; queryOne gives null when the model has no such entry.
        QFilter dimFilter = new QFilter("dimension_entry.necessity_dim",QCP.equals,DimensionNecessityEnum.PERIOD.getCode());
        return QueryServiceHelper.queryOne("pa_analysismodel",
            "id,dimension_entry.dimension.dimensiontype,dimension_entry.dimension.dimensionsource,dimension_entry.dimension.group",
            new QFilter[] { idFilter, dimFilter });
    }

    /**
     * 查询出 pa_analysismodel(分析模型)中期间维度为日期类型的模型
     * @return 模型id集合
     */
    public static DynamicObjectCollection queryModelDateDimensionList(){
        QFilter dimFilter = new QFilter("dimension_entry.necessity_dim",QCP.equals,DimensionNecessityEnum.PERIOD.getCode());
        // Selects only the id column of models that have a period-necessity entry and a dimension
        // whose type is the date code.
        QFilter dimTypeFilter = new QFilter("dimension_entry.dimension.dimensiontype",QCP.equals,DimensionTypeEnum.DATE.getCodeString());
        return QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[] { dimFilter, dimTypeFilter });
    }

    /**
     * 获取模型的系统来源信息，优先获取系统来源维度映射的来源信息，如果没有，从度量映射里获取。
     *
     * @param anaSystemModelId 分析模型id
     * @return Tuple(系统来源, 映射模型id)，都没有获取到时返回null
     */
    public static Tuple<ImportSystemSourceTypeEnum, Long> getModelSystemSourceInfo(Long anaSystemModelId) {
        // Dimensions are searched first, stopping at the first non-NEW dimension that has a
        // mapping; measures are searched only when no model ID was found.
        DynamicObject analysisModel = loadAnalysisModel(anaSystemModelId);
        long modelEPMModelId = 0;
        ImportSystemSourceTypeEnum importSystemSourceTypeEnum = ImportSystemSourceTypeEnum.NEW;
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dimensionEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            ImportSystemSourceTypeEnum dimensionSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
            // NEW dimensions are skipped, so no mapping query runs for them.
            if (dimensionSystemSourceTypeEnum == ImportSystemSourceTypeEnum.NEW) {
                //如果是新的，跳过
                continue;
            }
            //非新增的才去查询，否则快速略过，先用最少的sql量确定
            List<Object> objects = new ArrayList<>();
            // Queries one dimension at a time so the loop can stop at the first hit.
            objects.add(dimension.getLong("id"));
            DynamicObjectCollection dynamicObjects = FAFDimensionHelper.queryDimensionMappingByDimensionIds(objects, dimensionSystemSourceTypeEnum);
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                // Takes immodel from the first mapping row. A row whose immodel is 0 still ends
                // the dimension loop, but the measure search below then runs because the ID is
                // still 0.
                modelEPMModelId = dynamicObjects.get(0).getLong("immodel");
                importSystemSourceTypeEnum = dimensionSystemSourceTypeEnum;
                break;
            }
        }
        // Zero means no dimension mapping produced a model ID.
        if (modelEPMModelId == 0) {
            //维度映射的来源后从度量获取
            DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
            for (DynamicObject entry : measureEntry) {
                DynamicObject measure = entry.getDynamicObject("measure");
                ImportSystemSourceTypeEnum measureSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"));
                if (measureSystemSourceTypeEnum == ImportSystemSourceTypeEnum.NEW) {
                    //如果是新的，跳过
                    continue;
                }

                //非新增的才去查询，否则快速略过，先用最少的sql量确定
                List<Object> objects = new ArrayList<>();
                objects.add(measure.getLong("id"));
                // This follows the same one-at-a-time pattern as the dimension loop: the first
                // non-NEW measure with a mapping sets both the source and the model ID.
                DynamicObjectCollection dynamicObjects = FAFMeasureHelper.queryMeasureMappingByMeasureIds(objects, measureSystemSourceTypeEnum);
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    modelEPMModelId = dynamicObjects.get(0).getLong("immodel");
                    importSystemSourceTypeEnum = measureSystemSourceTypeEnum;
                    break;
                }


            }


        }

        // Null means no mapping exists, so a non-null result always carries a non-zero model ID.
        if (modelEPMModelId == 0) {
            //从维度、度量都没有获取到，认为就是新增的
            return null;
        }

        return new Tuple<ImportSystemSourceTypeEnum, Long>(importSystemSourceTypeEnum, modelEPMModelId);
    }

    /**
     * 获取表头维度的基础过滤刷选数据
     *
     * @param anaModel     数据模型
     * @param necessityDim 维度属性
     * @return 维度的过滤条
     */
    public static QFilter getBaseQFilter(DynamicObject anaModel, String necessityDim) {
        // The 1=1 filter is returned for null input or a missing dimension, so callers can always
        // add the result to a query.
        QFilter qFilter = QFilter.of("1=1");
        if (anaModel == null || necessityDim == null) {
            return qFilter;
        }

        DynamicObject dimension = getDimension(anaModel, necessityDim);
        if(dimension == null){
            return qFilter;
        }
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        // Database dimensions filter on their category field equal to the group ID, and the 1=1
        // filter stays when no category field is set. Every other type, including an unrecognized
        // one, filters group by the assistant source ID.
        if (DimensionTypeEnum.DATABASE == dimType) {
            String typeField = dimension.getString("typefield");
            Object groupId =  dimension.get("group_id");
            if(StringUtils.isNotEmpty(typeField)){
                qFilter = new QFilter(typeField, "=", groupId);//按分类字段的值过滤
            }
        } else {
            Object groupId =  dimension.get("assistantsource_id");//辅助资料分类ID
            qFilter = new QFilter("group", "=", groupId);//辅助资料是按照分组过滤的
        }
        return qFilter;
    }


    /**
     * 在模型中获取维度数据，并从缓存读出
     * @param anaModel 模型dy
     * @param necessityDim 维度属性，在dimension_entry.necessity_dim
     * @return 维度DynamicObject，type=pa_dimension
     */
    public static DynamicObject getDimension(DynamicObject anaModel, String necessityDim) {
        if (anaModel == null || necessityDim == null) {
            return null;
        }
        // If no entry has the code, dimId stays 0 and that ID is passed to the cache load.
        long dimId = 0;
        DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dyo : dimEntryCol) {
            // The first entry with this necessity code wins.
            if (necessityDim.equals(dyo.getString("necessity_dim"))) {
                // dimension_id reads the raw ID of the dimension reference instead of the loaded
                // object.
                dimId = dyo.getLong("dimension_id");
                break;
            }
        }
        return BusinessDataServiceHelper.loadSingleFromCache(dimId, "pa_dimension");
    }


    /**
     * 根据分析模型的指定的维度属性获取对应的基础数据的实体编码
     * @param anaModel 分析模型
     * @param necessityDim 指定的维度属性
     * @return 维度实体的编码
     */
    public static String getBaseEntityId(DynamicObject anaModel, String necessityDim) {
        if (anaModel == null || necessityDim == null) {
            return null;
        }
        DynamicObject dimension = getDimension(anaModel, necessityDim);
        if(dimension == null){
            return null;
        }
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        // Database and period dimensions return the number of their dimensionsource base data, and
        // assistant data returns the fixed detail entity. Any other type gives an empty string,
        // unlike the null returned for missing input.
        switch (dimType) {
            case DATABASE:// 数据库视图
            case PERIOD:// 期间视图
                return dimension.getDynamicObject("dimensionsource").getString("number");
            case ASSISTANTDATA:
                //返回辅助资料的基础资料对象
                return "bos_assistantdata_detail";
            default:
                break;
        }
        return "";
    }
}
