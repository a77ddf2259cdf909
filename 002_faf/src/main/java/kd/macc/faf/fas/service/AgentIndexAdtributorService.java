/*
 * Runs a total-to-detail attribution analysis for one or more parameter groups and turns each
 * result into nested maps for the caller. analysisFasIndex first validates the request and fills
 * it in place through checkParam, initAgentIndexParamGroup and checkDimGroups. It then expands
 * each group into one AgentIndexAdtributorParam per period and dimension-value combination, with a
 * cap of 27 across all groups. Each param is run through AgentIndexAdtributor, and names are
 * filled for every detail result in one batch. convertFasIndexAdtributorResult then shapes each
 * result, trimmed to the requested top-N dimension and value counts.
 */
package kd.macc.faf.fas.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.AdtributorTypeEnum;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.helper.FasIndexAdtributorHelper;
import kd.macc.faf.fas.index.AgentIndexAdtributor;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.model.AdtributorDimValue;
import kd.macc.faf.fas.model.AdtributorDimension;
import kd.macc.faf.fas.model.AgentIndexAdtributorParam;
import kd.macc.faf.fas.model.AgentIndexAdtributorResult;
import kd.macc.faf.fas.model.DimensionDetailResult;
import kd.macc.faf.fas.model.DimensionInfluence;
import kd.macc.faf.fas.mservice.dto.AgentIndexParamGroup;
import kd.macc.faf.fas.mservice.dto.AnalysisAgentIndexOutput;
import kd.macc.faf.fas.mservice.dto.AnalysisAgentIndexParam;
import kd.macc.faf.fas.mservice.dto.DimensionGroup;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.faf.model.anamodel.Dimension;

/**
 * 总分归因分析服务类
 *
 */
public class AgentIndexAdtributorService {

    /**
     * Logs the dimension ids loaded for each agent index during initialisation.
     */
    private static final Log logger = LogFactory.getLog(AgentIndexAdtributorService.class);

    /**
     * Key passed to Algo.create when reading the cached calculation dataset in
     * queryFasIndexDimValues.
     */
    private static final String ALGO_KEY = AgentIndexAdtributorService.class.getName();

    /**
     * 总分指标归因分析
     */
    public AnalysisAgentIndexOutput analysisFasIndex(AnalysisAgentIndexParam srcParam) {
        // 参数校验，并填充参数信息
        checkParam(srcParam);
        // 根据参数，构建所有归因分析参数
        List<List<AgentIndexAdtributorParam>> totalGroupParams = buildAgentIndexAdtributorParams(srcParam);
        // Holds one result map per AgentIndexAdtributorParam, in the same order the params were
        // built.
        AnalysisAgentIndexOutput output = new AnalysisAgentIndexOutput();
        // Gathers the detail results of every run so that dimension value names can be filled in
        // one call instead of once per run.
        List<DimensionDetailResult> totalDetailResults = new ArrayList<>();
        // 执行归因分析
        List<ThreeTuple<AgentIndexParamGroup, AgentIndexAdtributorParam, AgentIndexAdtributorResult>> totalAdtributorResults =
                new ArrayList<>();
        // Index i lines up with srcParam.getParamGroups() because buildAgentIndexAdtributorParams
        // adds exactly one inner list per group, in group order.
        for (int i = 0; i < totalGroupParams.size(); i++) {
            List<AgentIndexAdtributorParam> groupParams = totalGroupParams.get(i);
            for (AgentIndexAdtributorParam param : groupParams) {
                AgentIndexAdtributor adtributor = new AgentIndexAdtributor(param);
                AgentIndexAdtributorResult adtributorResult = adtributor.analysisRootCause();
                // The same DimensionDetailResult objects are also reached through the tuple below,
                // so the names filled in later appear in the converted output.
                totalDetailResults.addAll(adtributorResult.getDimensionDetailResults());
                totalAdtributorResults.add(
                        new ThreeTuple<>(srcParam.getParamGroups().get(i), param, adtributorResult));
            }
        }
        // 填充维度的名称
        FasIndexAdtributorHelper.processDimValueName(totalDetailResults);
        // 组装结果
        for (ThreeTuple<AgentIndexParamGroup, AgentIndexAdtributorParam, AgentIndexAdtributorResult> three : totalAdtributorResults) {
            // Conversion runs only after names are filled, because convertDimensionDetailResult
            // reads getDimValueName.
            output.addResult(
                    convertFasIndexAdtributorResult(srcParam, three.item1, three.item2, three.item3));
        }
        return output;
    }

    /**
     * Returns one list per parameter group, in group order. A group contributes periods × product
     * of the sizes of its non-empty dimension groups × the number of values found for its single
     * empty dimension group. The running total over all groups may not exceed 27. For example, 3
     * periods and two dimension groups of 3 values each give 27, so any later group throws.
     */
    private List<List<AgentIndexAdtributorParam>> buildAgentIndexAdtributorParams(
            AnalysisAgentIndexParam srcParam) {
        List<List<AgentIndexAdtributorParam>> totalParamList = new ArrayList<>(
                srcParam.getParamGroups().size());
        int totalGroupCount = 0;
        // Shared limit on the total number of attribution runs per request; each combination
        // becomes one AgentIndexAdtributor run.
        int maxGroupCount = 27;
        for (AgentIndexParamGroup paramGroup : srcParam.getParamGroups()) {
            List<AgentIndexAdtributorParam> paramList = new ArrayList<>();
            // 总组合数
            int groupCount = paramGroup.getPeriodIds().size();
            // The first check uses only the period count, so a request that is already too large
            // fails before any product or database query is computed.
            if (totalGroupCount + groupCount > maxGroupCount) {
                throw new KDBizException(ResManager.loadKDString(
                        "计算规模超过限制，请减少组织、指标、或者期间等参数。",
                        "AgentIndexAdtributorService_1", "macc-faf-business"));
            }
            // 按照维度分组，生成所有的组合
            if (!CollectionUtils.isEmpty(paramGroup.getDimGroups())) {
                // Starts at 1 so that, when every dimension group has empty values, the product
                // leaves groupCount as the period count.
                int dimValueCount = 1;
                List<DimensionGroup> notEmptyDimValues = paramGroup.getDimGroups().stream()
                        .filter(dimGroup -> !CollectionUtils.isEmpty(dimGroup.getDimValues()))
                        .collect(Collectors.toList());
                for (DimensionGroup dimGroup : notEmptyDimValues) {
                    dimValueCount = dimValueCount * dimGroup.getDimValues().size();
                }
                groupCount = groupCount * dimValueCount;
                // Checked again before the empty-value query, so the query in
                // queryFasIndexDimValues is not run when the listed values alone already exceed
                // the limit.
                if (totalGroupCount + groupCount > maxGroupCount) {
                    throw new KDBizException(ResManager.loadKDString(
                            "计算规模超过限制，请减少组织、指标、或者期间等参数。",
                            "AgentIndexAdtributorService_1", "macc-faf-business"));
                }
                // 处理维度值为空的分组
                DimensionGroup emptyDimValueGroup = paramGroup.getDimGroups().stream()
                        .filter(dimGroup -> CollectionUtils.isEmpty(dimGroup.getDimValues()))
                        .findFirst().orElse(null);
                // checkDimGroups allows at most one dimension group with no values, so findFirst
                // picks the only one if there is one.
                List<AdtributorDimValue> emptyDimValues = null;
                if (emptyDimValueGroup != null) {
                    AdtributorDimension dimension = paramGroup.getAgentIndexDimensions()
                            .get(emptyDimValueGroup.getDimId());
                    // The values listed in the other groups limit the query, so only values that
                    // co-occur with them are returned for the empty dimension.
                    Map<Long, Object[]> dimFilters = notEmptyDimValues.stream().collect(
                            Collectors.toMap(DimensionGroup::getDimId, dimGroup -> dimGroup.getDimValues().toArray()));
                    emptyDimValues = queryFasIndexDimValues(paramGroup.getFasIndex(),
                            paramGroup.getOrgIds().get(0), paramGroup.getPeriodIds(), dimFilters, dimension);
                    // An empty query result throws here, because multiplying by zero would
                    // otherwise silently produce no runs for this group.
                    if (CollectionUtils.isEmpty(emptyDimValues)) {
                        throw new KDBizException(ResManager.loadKDString(
                                "归因分析维度分组中维度数据不存在。",
                                "AgentIndexAdtributorService_12", "macc-faf-business"));
                    }
                    groupCount = groupCount * emptyDimValues.size();
                }
                // Final check after the queried values are counted. Only here is totalGroupCount
                // advanced, so a failed group does not count.
                if (totalGroupCount + groupCount > maxGroupCount) {
                    throw new KDBizException(ResManager.loadKDString(
                            "计算规模超过限制，请减少组织、指标、或者期间等参数。",
                            "AgentIndexAdtributorService_1", "macc-faf-business"));
                }
                // 维度可用于构建计算
                totalGroupCount = totalGroupCount + groupCount;
                // Maps each dimension id to its candidate values; this is the input for the
                // Cartesian product.
                Map<Long, List<AdtributorDimValue>> dimValueMap = new HashMap<>(
                        notEmptyDimValues.size() * 2);
                for (DimensionGroup dimGroup : notEmptyDimValues) {
                    Long dimId = dimGroup.getDimId();
                    AdtributorDimension dimension = paramGroup.getAgentIndexDimensions().get(dimId);
                    dimValueMap.put(dimId, buildAdtributorDimValues(dimension, dimGroup.getDimValues()));
                }
                if (emptyDimValueGroup != null) {
                    dimValueMap.put(emptyDimValueGroup.getDimId(), emptyDimValues);
                }
                // 构建所有的笛卡尔积
                List<Map<Long, AdtributorDimValue>> cartesianDimValues = buildCartesian(dimValueMap);
                // checkParam guarantees exactly one organisation per group, so index 0 is the only
                // one.
                Long orgId = paramGroup.getOrgIds().get(0);
                // Periods form the outer loop and dimension combinations the inner one, so for
                // each period the runs follow the order of cartesianDimValues.
                for (Long periodId : paramGroup.getPeriodIds()) {
                    for (Map<Long, AdtributorDimValue> groupDimValue : cartesianDimValues) {
                        AgentIndexAdtributorParam param = buildAgentIndexAdtributorParam(paramGroup, orgId,
                                periodId, srcParam.getAdtriTypeEnum());
                        param.setAnalysisDims(paramGroup.getAnalysisDims());
                        // Adds the combination's dimension values to the org and period filters
                        // already set in buildAgentIndexAdtributorParam.
                        param.putAllDimFilterValue(groupDimValue);
                        paramList.add(param);
                    }
                }
            } else {
                // 构建所有的组织期间为条件的归因分析参数
                Long orgId = paramGroup.getOrgIds().get(0);
                // With no dimension groups, each period gets a single run filtered only by
                // organisation and period.
                for (Long periodId : paramGroup.getPeriodIds()) {
                    AgentIndexAdtributorParam param = buildAgentIndexAdtributorParam(paramGroup, orgId,
                            periodId, srcParam.getAdtriTypeEnum());
                    param.setAnalysisDims(paramGroup.getAnalysisDims());
                    paramList.add(param);
                }
                // Here groupCount is still just the period count, which has already passed the
                // first limit check.
                totalGroupCount = totalGroupCount + groupCount;
            }

            totalParamList.add(paramList);
        }
        return totalParamList;
    }

    /**
     * Builds every combination breadth-first. Each dimension replaces every partial map in the
     * queue with one copy per value of that dimension. With A:[a1,a2] and B:[b1,b2,b3], the queue
     * goes 1 → 2 → 6 maps, each holding one value per dimension. If any dimension's list is empty,
     * the queue ends up empty. The order of dimensions follows the HashMap's iteration order.
     */
    private List<Map<Long, AdtributorDimValue>> buildCartesian(Map<Long, List<AdtributorDimValue>> dimValueMap) {
        List<Map<Long, AdtributorDimValue>> result = new ArrayList<>();
        // With no dimensions, an empty list is returned rather than a single empty combination.
        if (CollectionUtils.isEmpty(dimValueMap)) {
            return result;
        }
        LinkedList<Map<Long, AdtributorDimValue>> queue = new LinkedList<>();
        // Seeds the expansion with one empty map, so the first dimension yields one map per value.
        queue.add(new HashMap<>());
        for (Map.Entry<Long, List<AdtributorDimValue>> entry : dimValueMap.entrySet()) {
            // The size is captured before polling because new combinations are appended to the
            // same queue during this pass.
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                Map<Long, AdtributorDimValue> current = queue.poll();
                for (AdtributorDimValue dimValue : entry.getValue()) {
                    // Each new combination is a copy, so sibling combinations do not share or
                    // overwrite each other's entries.
                    Map<Long, AdtributorDimValue> newCombination = new HashMap<>(current);
                    newCombination.put(entry.getKey(), dimValue);
                    queue.add(newCombination);
                }
            }
        }
        // After the last dimension, the queue holds exactly the full combinations and is returned
        // as the result list.
        return queue;
    }

    /**
     * 参数校验
     */
    private void checkParam(AnalysisAgentIndexParam srcParam) {
        // Top-N counts must be positive because they later size lists and limit the output loops
        // in convertFasIndexAdtributorResult.
        if (srcParam == null || StringUtils.isEmpty(srcParam.getAdtriType())
                || srcParam.getDimTopN() <= 0 || srcParam.getDimValueTopN() <= 0
                || CollectionUtils.isEmpty(srcParam.getParamGroups())) {
            throw new KDBizException(ResManager.loadKDString(
                    "归因分析参数错误，请检查。",
                    "AgentIndexAdtributorService_0", "macc-faf-business"));
        }
        // The resolved enum is stored on the request, and later steps read that copy rather than
        // the code string.
        AdtributorTypeEnum adtributorType = AdtributorTypeEnum.getEnumByCode(srcParam.getAdtriType());
        srcParam.setAdtriTypeEnum(adtributorType);
        for (AgentIndexParamGroup paramGroup : srcParam.getParamGroups()) {
            if (paramGroup.getAgentIndexId() == null || paramGroup.getAgentIndexId() == 0 ||
                    paramGroup.getFasIndexId() == null || paramGroup.getFasIndexId() == 0) {
                throw new KDBizException(ResManager.loadKDString(
                        "未指定归因分析指标。",
                        "AgentIndexAdtributorService_3", "macc-faf-business"));
            }
            // Budget attribution also needs a budget index, which initAgentIndexParamGroup loads
            // only for this type.
            if (AdtributorTypeEnum.BUDGET == adtributorType &&
                    (paramGroup.getBudgetIndexId() == null || paramGroup.getBudgetIndexId() == 0)) {
                throw new KDBizException(ResManager.loadKDString(
                        "未指定归因分析指标。",
                        "AgentIndexAdtributorService_3", "macc-faf-business"));
            }
            // Exactly one organisation is accepted, which is why later code reads only
            // getOrgIds().get(0).
            if (CollectionUtils.isEmpty(paramGroup.getOrgIds()) || paramGroup.getOrgIds().size() != 1) {
                throw new KDBizException(ResManager.loadKDString(
                        "归因分析组织不能为空。",
                        "AgentIndexAdtributorService_4", "macc-faf-business"));
            }
            if (CollectionUtils.isEmpty(paramGroup.getPeriodIds())) {
                throw new KDBizException(ResManager.loadKDString(
                        "归因分析期间不能为空。",
                        "AgentIndexAdtributorService_5", "macc-faf-business"));
            }
            // 初始化维度分组结构
            initAgentIndexParamGroup(paramGroup, adtributorType);
            // When explicit analysis dimension ids are given, they replace the default set (all
            // agent index dimensions except org and period) with just those dimensions.
            if (!CollectionUtils.isEmpty(paramGroup.getAnalysisDimIds())) {
                Map<Long, AdtributorDimension> analysisDims = new HashMap<>(
                        paramGroup.getAnalysisDimIds().size() * 2);
                Long orgDimId = paramGroup.getFasIndex().getDimensionOrg().getLong("id");
                Long periodDimId = paramGroup.getFasIndex().getDimensionPeriod().getLong("id");
                for (Long analysisDimId : paramGroup.getAnalysisDimIds()) {
                    if (orgDimId.equals(analysisDimId) || periodDimId.equals(analysisDimId)) {
                        throw new KDBizException(ResManager.loadKDString(
                                "指定分析维度不能包含“组织”或“期间”维度。",
                                "AgentIndexAdtributorService_11", "macc-faf-business"));
                    }
                    if (!paramGroup.getAgentIndexDimensions().containsKey(analysisDimId)) {
                        throw new KDBizException(ResManager.loadKDString(
                                "指定分析维度不存在。",
                                "AgentIndexAdtributorService_13", "macc-faf-business"));
                    }
                    analysisDims.put(analysisDimId, paramGroup.getAgentIndexDimensions().get(analysisDimId));
                }
                paramGroup.setAnalysisDims(analysisDims);
            }
            // checkDimGroups removes the dimensions used as filters from the analysis set. This is
            // why the emptiness check comes after it: the filters may use up every analysis
            // dimension.
            checkDimGroups(paramGroup);
            if (paramGroup.getAnalysisDims().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString(
                        "没有可用的分析维度。",
                        "AgentIndexAdtributorService_15", "macc-faf-business"));
            }
        }
    }

    /**
     * Validates dimension groups and normalises their values in place. Long-typed values become
     * Long and string-typed values become String, so the later filters and name lookups receive
     * consistent key types. No dimension groups is valid and leaves everything unchanged.
     */
    private void checkDimGroups(AgentIndexParamGroup paramGroup) {
        if (CollectionUtils.isEmpty(paramGroup.getDimGroups())) {
            return;
        }
        Long orgDimId = paramGroup.getFasIndex().getDimensionOrg().getLong("id");
        Long periodDimId = paramGroup.getFasIndex().getDimensionPeriod().getLong("id");
        int emptyDimValueCount = 0;
        Set<Long> dimIds = new HashSet<>(paramGroup.getDimGroups().size() * 2);
        for (DimensionGroup dimGroup : paramGroup.getDimGroups()) {
            Long dimId = dimGroup.getDimId();
            // Only the IN comparison is accepted, matching how the values are later used as a set
            // of candidate filter values.
            if (dimId == null || dimId == 0 || !"IN".equals(dimGroup.getCompare())) {
                throw new KDBizException(ResManager.loadKDString(
                        "归因分析维度分组参数错误。",
                        "AgentIndexAdtributorService_6", "macc-faf-business"));
            }
            if (dimId.equals(orgDimId) || dimId.equals(periodDimId)) {
                throw new KDBizException(ResManager.loadKDString(
                        "归因分析维度分组参数中不能包含“组织”或“期间”维度。",
                        "AgentIndexAdtributorService_10", "macc-faf-business"));
            }
            // A duplicate dimension id is rejected, because the Cartesian map and the filter
            // arrays are keyed by dimension id.
            if (dimIds.contains(dimId)) {
                throw new KDBizException(ResManager.loadKDString(
                        "归因分析维度分组中维度重复。",
                        "AgentIndexAdtributorService_8", "macc-faf-business"));
            }
            dimIds.add(dimId);
            AdtributorDimension dimension = paramGroup.getAgentIndexDimensions().get(dimId);
            if (dimension == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "归因分析维度分组中维度不存在。",
                        "AgentIndexAdtributorService_9", "macc-faf-business"));
            }
            if (paramGroup.getAnalysisDimIds() != null && paramGroup.getAnalysisDimIds().contains(dimId)) {
                throw new KDBizException(ResManager.loadKDString(
                        "归因分析维度分组中的维度与指定分析维度重复。",
                        "AgentIndexAdtributorService_14", "macc-faf-business"));
            }
            // A dimension used as a filter is no longer analysed, so the attribution only
            // attributes over the remaining dimensions.
            paramGroup.getAnalysisDims().remove(dimId);
            List<Object> dimValues = dimGroup.getDimValues();
            // A group with no values means its values will be queried from the index data. Only
            // one such group is allowed per parameter group.
            if (CollectionUtils.isEmpty(dimValues)) {
                emptyDimValueCount++;
                if (emptyDimValueCount > 1) {
                    throw new KDBizException(ResManager.loadKDString(
                            "归因分析维度分组参数错误。",
                            "AgentIndexAdtributorService_6", "macc-faf-business"));
                }
                continue;
            }
            for (int i = 0; i < dimValues.size(); i++) {
                Object dimValue = dimValues.get(i);
                if (dimValue == null) {
                    throw new KDBizException(ResManager.loadKDString(
                            "归因分析维度分组参数错误。",
                            "AgentIndexAdtributorService_6", "macc-faf-business"));
                }
                DataType dataType = dimension.getDataType();
                if (DataType.LongType.equals(dataType)) {
                    // Values may arrive as any type whose string form is numeric. A non-numeric
                    // string makes Long.parseLong throw NumberFormatException instead of the
                    // business exception.
                    long longDimValue = Long.parseLong(dimValue.toString());
                    if (longDimValue == 0) {
                        throw new KDBizException(ResManager.loadKDString(
                                "归因分析维度分组参数错误。",
                                "AgentIndexAdtributorService_6", "macc-faf-business"));
                    }
                    // Writes the parsed Long back into the request's list so later map lookups by
                    // value match.
                    dimValues.set(i, longDimValue);
                } else if (DataType.StringType.equals(dataType)) {
                    String dimValueStr = dimValue.toString();
                    if (StringUtils.isEmpty(dimValueStr)) {
                        throw new KDBizException(ResManager.loadKDString(
                                "归因分析维度分组参数错误。",
                                "AgentIndexAdtributorService_6", "macc-faf-business"));
                    }
                    dimValues.set(i, dimValueStr);
                } else {
                    throw new KDBizException(ResManager.loadKDString(
                            "归因分析维度分组参数错误。",
                            "AgentIndexAdtributorService_6", "macc-faf-business"));
                }
            }
        }

    }

    /**
     * 初始化维度分组结构
     */
    private void initAgentIndexParamGroup(AgentIndexParamGroup paramGroup, AdtributorTypeEnum adtributorType) {
        // Each returned row is one dimension entry of the agent index. An empty result means the
        // agent index id matched nothing.
        DynamicObjectCollection agentIndexDimCol = QueryServiceHelper.query(
                "faf_agentindex",
                "dimentry.dimension.id", new QFilter("id", "=", paramGroup.getAgentIndexId()).toArray());
        if (agentIndexDimCol.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                    "归因分析指标不存在。",
                    "AgentIndexAdtributorService_7", "macc-faf-business"));
        }
        // Keyed by dimension id. Collectors.toMap throws IllegalStateException if the same
        // dimension appears in two entries.
        Map<Long, AdtributorDimension> agentIndexDimMap = agentIndexDimCol.stream().collect(
                Collectors.toMap(dy -> dy.getLong("dimentry.dimension.id"),
                        dy -> new AdtributorDimension(
                                new Dimension(BusinessDataServiceHelper.loadSingleFromCache(dy.getLong("dimentry.dimension.id"),
                                        "pa_dimension")))));
        // 设置指标所有的维度
        paramGroup.setAgentIndexDimensions(agentIndexDimMap);
        logger.info("指标清单id: {}, 指标归因分析维度id: {}", paramGroup.getAgentIndexId(),
                Arrays.toString(agentIndexDimMap.keySet().toArray(new Long[]{})));
        // 设置参数指标（计算指标的维度和属性信息）
        FAFIndex fasIndex = FAFIndexDynamicObject.create(paramGroup.getFasIndexId()).getRoot();
        paramGroup.setFasIndex(fasIndex);
        Long orgDimId = paramGroup.getFasIndex().getDimensionOrg().getLong("id");
        Long periodDimId = paramGroup.getFasIndex().getDimensionPeriod().getLong("id");
        // 设置指标组织和期间维度
        paramGroup.setOrgDimension(agentIndexDimMap.get(orgDimId));
        paramGroup.setPeriodDimension(agentIndexDimMap.get(periodDimId));

        // 如果是预算归因，设置预算指标信息
        if (AdtributorTypeEnum.BUDGET == adtributorType) {
            FAFIndex budgetFasIndex = FAFIndexDynamicObject.create(paramGroup.getBudgetIndexId()).getRoot();
            paramGroup.setBudgetFasIndex(budgetFasIndex);
        }

        // Copied so that removing org and period, and later removals in checkDimGroups, do not
        // change the full dimension map.
        Map<Long, AdtributorDimension> analysisDims = new HashMap<>(agentIndexDimMap);
        // 去除组织和期间维度
        analysisDims.remove(orgDimId);
        analysisDims.remove(periodDimId);
        paramGroup.setAnalysisDims(analysisDims);
    }

    /**
     * Creates a run parameter whose filters start with the organisation and period values, each
     * with its name loaded from the dimension's source entity. A missing organisation or period
     * throws with its id in the message. Callers add further dimension filters afterwards.
     */
    private AgentIndexAdtributorParam buildAgentIndexAdtributorParam(AgentIndexParamGroup paramGroup,
                                                                     Long orgId, Long periodId,
                                                                     AdtributorTypeEnum adtributorType) {
        AgentIndexAdtributorParam param = new AgentIndexAdtributorParam();
        param.setFasIndex(paramGroup.getFasIndex());
        param.setBudgetFasIndex(paramGroup.getBudgetFasIndex());
        param.setAdtributorType(adtributorType);
        // 构建组织维度维值过滤条件
        AdtributorDimension orgDim = paramGroup.getOrgDimension();
        AdtributorDimValue orgValue = new AdtributorDimValue(orgDim);
        orgValue.setDimValue(orgId);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId,
                orgDim.getSrcEntityNum(), "name");
        if (orgDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "id为%1$s的组织不存在。",
                    "AgentIndexAdtributorService_16", "macc-faf-business"), orgId));
        }
        orgValue.setDimValueName(orgDy.getString("name"));
        param.putDimFilterValue(orgDim.getDimId(), orgValue);
        // 构建期间维度维值过滤条件
        AdtributorDimension periodDim = paramGroup.getPeriodDimension();
        AdtributorDimValue periodValue = new AdtributorDimValue(periodDim);
        periodValue.setDimValue(periodId);
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId,
                periodDim.getSrcEntityNum(), "name");
        if (periodDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "id为%1$s的期间不存在。",
                    "AgentIndexAdtributorService_17", "macc-faf-business"), periodId));
        }
        periodValue.setDimValueName(periodDy.getString("name"));
        param.putDimFilterValue(periodDim.getDimId(), periodValue);
        return param;
    }

    /**
     * 转换指标归因分析结果
     */
    private Map<String, Object> convertFasIndexAdtributorResult(AnalysisAgentIndexParam indexParam,
                                                                AgentIndexParamGroup groupParam,
                                                                AgentIndexAdtributorParam adtributorParam,
                                                                AgentIndexAdtributorResult adtributorResult) {
        // The output has three parts: the result code and message, groupResult describing the
        // indexes and the filter values of this run, and two views of the details. dimValueResults
        // is a flat top-N list, and dimResults holds each top-N dimension with its best positive
        // and negative values.
        Map<String, Object> result = new HashMap<>();
        // 返回提示信息
        result.put("adtriResultCode", adtributorResult.getResultCode().getCode());
        result.put("adtriResultMsg", adtributorResult.getResultMsg());
        Map<String, Object> groupResult = new HashMap<>();
        groupResult.put("agentIndexId", groupParam.getAgentIndexId());
        groupResult.put("fasIndexId", groupParam.getFasIndexId());
        if (groupParam.getBudgetIndexId() != null) {
            groupResult.put("budgetIndexId", groupParam.getBudgetIndexId());
        }
        // Lists every filter of the run, including organisation, period and any Cartesian
        // dimension values.
        List<Map<String, Object>> dimGroups = adtributorParam.getDimFilterValues().values().stream().map(dimValue -> {
            Map<String, Object> dimGroup = new HashMap<>();
            dimGroup.put("dimId", dimValue.getDimId());
            dimGroup.put("dimName", dimValue.getDimName());
            dimGroup.put("dimValue", dimValue.getDimValue());
            dimGroup.put("dimValueName", dimValue.getDimValueName());
            return dimGroup;
        }).collect(Collectors.toList());
        groupResult.put("dimGroups", dimGroups);
        result.put("groupResult", groupResult);

        List<Map<String, Object>> dimValueResultList = new ArrayList<>();
        int dimValueCount = indexParam.getDimValueTopN();
        for (DimensionDetailResult detailResult : adtributorResult.getDimensionDetailResults()) {
            // 维值数量超过，不再构建
            if (--dimValueCount < 0) {
                break;
            }
            Map<String, Object> dimValueResult = convertDimensionDetailResult(detailResult);
            dimValueResult.put("dimId", detailResult.getDimId());
            // Dimension names come from the group's analysis dimensions, so every detail dimension
            // id is expected to be one of them.
            dimValueResult.put("dimName", groupParam.getAnalysisDims().get(detailResult.getDimId()).getDimName());
            dimValueResultList.add(dimValueResult);
        }
        result.put("dimValueResults", dimValueResultList);
        List<Map<String, Object>> dimResultList = new ArrayList<>();
        int dimCount = indexParam.getDimTopN();
        for (DimensionInfluence dimensionInfluence : adtributorResult.getDimensionInfluences()) {
            // 维度数量超过，不再构建
            if (--dimCount < 0) {
                break;
            }
            Map<String, Object> dimResult = new HashMap<>();
            dimResult.put("dimId", dimensionInfluence.getDimId());
            dimResult.put("dimName", groupParam.getAnalysisDims().get(dimensionInfluence.getDimId()).getDimName());
            dimResult.put("dimInfluence", dimensionInfluence.getInfluence());

            List<DimensionDetailResult> dimTotalDetailResultList = adtributorResult.getDimensionDetailResults().stream()
                    .filter(detail -> detail.getDimId().equals(dimensionInfluence.getDimId()))
                    .collect(Collectors.toList());
            List<DimensionDetailResult> returnDetailResults =
                    new ArrayList<>(2 * indexParam.getDimValueTopN());
            // Positive influences keep their existing order and are cut to N. Zero influences are
            // left out of both lists.
            List<DimensionDetailResult> topNList = dimTotalDetailResultList.stream()
                    .filter(detail -> detail.getInfluence() > 0)
                    .limit(indexParam.getDimValueTopN())
                    .collect(Collectors.toList());
            returnDetailResults.addAll(topNList);
            // Negatives are sorted ascending so the N most negative are kept, then reversed. For
            // example, with influences -5, -1, -3 and N = 2, the ascending order is -5, -3, -1,
            // the limit keeps -5 and -3, and the output is -3 then -5.
            List<DimensionDetailResult> bottomNList = dimTotalDetailResultList.stream()
                    .filter(detail -> detail.getInfluence() < 0)
                    .sorted(Comparator.comparing(DimensionDetailResult::getInfluence))
                    .limit(indexParam.getDimValueTopN())
                    .sorted(Comparator.comparing(DimensionDetailResult::getInfluence).reversed())
                    .collect(Collectors.toList());
            // The per-dimension list therefore holds up to N positive values followed by up to N
            // negative values, up to 2N in all, which matches the initial capacity.
            returnDetailResults.addAll(bottomNList);
            dimResult.put("dimValueResults",
                    returnDetailResults.stream().map(this::convertDimensionDetailResult).collect(Collectors.toList()));
            dimResultList.add(dimResult);
        }

        result.put("dimResults", dimResultList);
        return result;
    }

    /**
     * 转换维度细节分析结果
     */
    private Map<String, Object> convertDimensionDetailResult(DimensionDetailResult detailResult) {
        // A null detail yields an empty map rather than failing the whole conversion.
        if (detailResult == null) {
            return new HashMap<>(0);
        }
        Map<String, Object> result = new HashMap<>();
        // The value and name keys are omitted when null, while influence and diff are always
        // present.
        if (detailResult.getDimValue() != null) {
            result.put("dimValue", detailResult.getDimValue());
        }
        if (detailResult.getDimValueName() != null) {
            result.put("dimValueName", detailResult.getDimValueName());
        }
        result.put("dimValueInfluence", detailResult.getInfluence());
        result.put("dimValueIndexDiff", detailResult.getDiff());
        return result;
    }

    /**
     * 查询指标计算维度的维度值
     */
    private List<AdtributorDimValue> queryFasIndexDimValues(FAFIndex fafIndex, Long orgId, List<Long> periodIds,
                                                            Map<Long, Object[]> dimFilters, AdtributorDimension dimension) {
        // Works on a copy so the caller's filter map, built from the other dimension groups, is
        // not changed.
        Map<Long, Object[]> dimFiltersCopy = new HashMap<>(dimFilters);
        // The queried dimension is listed with an empty array, while organisation is fixed to the
        // single org and period to all requested periods.
        dimFiltersCopy.put(dimension.getDimId(), new Object[]{});
        dimFiltersCopy.put(fafIndex.getDimensionOrg().getLong("id"), new Object[]{orgId});
        dimFiltersCopy.put(fafIndex.getDimensionPeriod().getLong("id"), periodIds.toArray());

        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("params", dimFiltersCopy);
        mixParams.put("comparisonType", FAFComparisonEnum.C_00.getCode());
        // 计算指标数值
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commitMix(
                (Long) fafIndex.getPkValue(),
                null,
                mixParams);
        // commitMix returns a cache id; the computed rows are read back from the Algo cache under
        // that id.
        String cacheId = (String) commit.get("cacheId");
        Set<Object> dimValueSet = new HashSet<>();
        // try-with-resources closes the dataset even if reading a row throws.
        try (DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGO_KEY), true)) {
            for (Row row : dataSet) {
                // Collection stops once more than 27 distinct values are gathered, so at most 28
                // are returned. Any count above 27 already fails the caller's size check.
                if (dimValueSet.size() > 27) {
                    break;
                }
                // The HashSet removes duplicates, since the same dimension value can appear in
                // many rows.
                dimValueSet.add(row.get(dimension.getDimNumber()));
            }
        }
        return buildAdtributorDimValues(dimension, dimValueSet);
    }

    /**
     * 构建维度值
     */
    private List<AdtributorDimValue> buildAdtributorDimValues(AdtributorDimension dimension,
                                                              Collection<Object> dimValues) {
        // Empty input returns an empty list without the name lookup.
        if (CollectionUtils.isEmpty(dimValues)) {
            return new ArrayList<>(0);
        }
        // Names for all values are fetched in one batch from the dimension's source entity, using
        // its name property.
        Map<Object, Object> dimValueNameMap = FasIndexAdtributorHelper.queryDimValueName(
                dimension.getSrcEntityNum(), dimension.getNameProperty(), dimValues);
        List<AdtributorDimValue> adtributorDimValues = new ArrayList<>(dimValues.size());
        // One AdtributorDimValue is built per input value, in the collection's iteration order. A
        // value with no name found keeps a null name rather than being dropped.
        for (Object dimValue : dimValues) {
            AdtributorDimValue adtributorDimValue = new AdtributorDimValue(dimension);
            adtributorDimValue.setDimValue(dimValue);
            Object nameValue = dimValueNameMap.get(dimValue);
            if (nameValue != null) {
                adtributorDimValue.setDimValueName(nameValue.toString());
            }
            adtributorDimValues.add(adtributorDimValue);
        }
        return adtributorDimValues;
    }
}
