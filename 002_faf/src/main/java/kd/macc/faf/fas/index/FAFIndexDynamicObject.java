/*
 * Builds an in-memory tree of index objects from one "pa_fasindex" record and prepares it for
 * calculation. The constructor walks the record depth-first: composite records recurse into the
 * records named in their formula arguments, and elementary records become leaves. Every node is
 * registered by original number in a map of all indexes, and leaves also go into a map of
 * elementary indexes. While leaves are created, the org and period dimensions of their source
 * models are compared to see whether all leaves share one. The intended order is create, then
 * optionally checkPerm or checkEnable, then calculate or calculateMix, which turn dimension
 * parameters into query filters, add offset-function indexes, fill dimension and date handling,
 * apply comparison settings and return the root.
 */
package kd.macc.faf.fas.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.FafIndexPeriodHelper;
import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.faf.fas.index.model.FAFDateProcess;
import kd.macc.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.index.model.FAFVariable;
import kd.macc.faf.formula.FormulaEngine;
import kd.macc.faf.formula.StringFunctionHelper;
import kd.macc.faf.formula.node.ExpressionNode;

/**
 * 获取指标树结构
 */
public class FAFIndexDynamicObject {

    private static final Log logger = LogFactory.getLog(FAFIndexDynamicObject.class);
    /**
     * The record the tree was built from; checkPerm and checkEnable read its primary key,
     * "enable", "name" and "number".
     */
    private final DynamicObject rootDy;

    /**
     * 所有要计算的基础指标 原始指标number -> index
     */
    private final Map<String, FAFIndex> elementaryIndexMap = new LinkedHashMap<>();

    /**
     * 所有指标 原始指标number -> index
     */
    private final Map<String, FAFIndex> allIndexMap = new LinkedHashMap<>();

    /**
     * 是否需要处理日期
     */
    private final FAFDateProcess dateProcess = new FAFDateProcess();


    /**
     * 会计期间公共维度
     */
    private DynamicObject dimPeriod;
    /**
     * Starts true and stays true only while every elementary index created so far uses the same
     * period dimension; once it turns false, it is never set back.
     */
    private boolean hasNecessityPeriod = true;

    /**
     * 组织共用维度
     */
    private DynamicObject dimOrg;
    /**
     * Same rule as the period flag, for the org dimension; when it is false, the root gets no org
     * dimension.
     */
    private boolean hasNecessityOrg = true;

    /**
     * 时间序列对应关系
     */
    private Map<String, Map<Long, Long>> linkMap = null;

    /**
     * 比较参数
     */
    private FAFComparisonDTO dto;

    /**
     * Set by the first index created, which is the one for rootDy, because index creation assigns
     * it before recursing into children.
     */
    private FAFIndex root;

    /**
     * 构建FAS指标
     *
     * @param dynamicObject 指标数据
     */
    private FAFIndexDynamicObject(DynamicObject dynamicObject) {
        // A pk that loads nothing from the cache ends up here, and create rethrows this business
        // exception unchanged.
        if (dynamicObject == null)
            throw new KDBizException(ResManager.loadKDString("指标不能为空，请检查配置。", "FAFIndexDynamicObject_1", "macc-faf-business"));
        this.rootDy = dynamicObject;
        this.buildFASIndex();
    }

    /**
     * 快速创建FAS指标
     *
     * @param obj DynamicObject对象 或 主键
     * @return {@link FAFIndexDynamicObject} fas指标对象
     */
    public static FAFIndexDynamicObject create(Object obj) {
        try {
            // A DynamicObject is used as given; any other value is treated as a primary key and
            // loaded from the cache.
            if (obj instanceof DynamicObject) return new FAFIndexDynamicObject((DynamicObject) obj);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(obj, dataEntityType);
            return new FAFIndexDynamicObject(dynamicObject);
        } catch (KDBizException ex) {
            logger.info("构建指标发生错误", ex);
            throw ex;
        } catch (Exception ex) {
            logger.info("构建指标发生错误", ex);
            throw new KDBizException(ResManager.loadKDString("构建指标发生意外，请检查配置。", "FAFIndexDynamicObject_0", "macc-faf-business"));
        }
    }

    /**
     * 构建FAS指标对象 树结构
     */
    private void buildFASIndex() {
        // An empty set starts the chain of ancestor ids used to detect cycles among composite
        // indexes.
        this.toFASIndex(new HashSet<>(0), this.rootDy);
        // Both maps are filled only after the whole recursive build, so the root receives the
        // complete set of indexes.
        this.root.setElementaryIndexMap(this.elementaryIndexMap);
        this.root.setAllIndexMap(this.allIndexMap);
    }

    /**
     * 检查是否存在循环依赖
     *
     * @param dependencyIndex 依赖指标列表（所有父指标id列表）
     * @param dy              当前指标
     */
    private void checkCircularRefeerence(Set<Object> dependencyIndex, DynamicObject dy) {
        // The set holds the ids of the composite indexes above this point. If the candidate child
        // is one of them, the formulas refer to each other in a loop; for example, A uses B and B
        // uses A.
        if (dependencyIndex.contains(dy.getPkValue())) {
            throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro", ResManager.loadKDString("复合指标“%s”存在循环依赖。", "FAFIndexDynamicObject_2", "macc-faf-business")), new Object[]{dy.getString("name")});
        }
    }

    private void initCommon(DynamicObject dy, FAFIndex fasIndex) {
        fasIndex.setNumber(dy.getString("number")); // 指标编码
        fasIndex.setName(dy.getString("name")); // 指标名称
        fasIndex.setSystem(dy.getDynamicObject("system")); // 指标体系
        Object precision = dy.get("precision");
        // A direct cast, so a stored precision that is not an Integer fails with
        // ClassCastException, while a null passes through.
        fasIndex.setPrecision((Integer) precision); // 精度
    }

    /**
     * 指标对象转化
     *
     * @param dependencyIndex 依赖指标列表（所有父指标id列表）
     * @param dy              构建好的指标配置对象
     * @return {@link FAFIndex}
     */
    private FAFIndex toFASIndex(Set<Object> dependencyIndex, DynamicObject dy) {
        String category = dy.getString("category");
        FAFIndex fasIndex;
        // Only the composite category recurses; any other category value, including null, is built
        // as an elementary leaf.
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
            fasIndex = this.createCompositeIndex(dependencyIndex, dy);
        } else {
            fasIndex = this.createElementaryIndex(dy);
            if (dto != null) {
                fasIndex.setLinkMap(linkMap);
                fasIndex.setComparisonTypeList(dto.getComparionTypeList());
            }
            // Keyed by original number, so a leaf reached through two formula paths keeps only the
            // last instance built under that number in this map.
            this.elementaryIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex); // 基础指标
        }

        // Composite and elementary nodes share this map, and a later entry with the same original
        // number replaces the earlier one.
        this.allIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex); // 所有指标
        return fasIndex;
    }

    private List<String> createDefaultgrouper() {
        return this.getDefaultgrouper()
                .stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    /**
     * Always empty here, so parseParams with no parameters leaves the grouper list empty.
     */
    public List<DynamicObject> getDefaultgrouper() {
        return Collections.emptyList();
    }

    public FAFIndex getRoot() {
        // The shared dimensions are applied only when all leaves agreed on them.
        if (this.hasNecessityOrg) this.root.setDimensionOrg(this.dimOrg);

        if (this.hasNecessityPeriod) this.root.setDimensionPeriod(this.dimPeriod);

        return this.root;
    }

    /**
     * 创建基础指标
     *
     * @param dy 基础指标数据
     * @return {@link FAFIndex}
     */
    private FAFIndex createElementaryIndex(DynamicObject dy) {
        // For the first record built, this.root is still null, and the next line then makes this
        // leaf the root.
        FAFElementaryIndex fasIndex = new FAFElementaryIndex(this.root, dy.getPkValue()); // 底层最近派生关系的子类父指标，默认本指标
        if (this.root == null) this.root = fasIndex;

        this.initCommon(dy, fasIndex);

        IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModelByIndex(dy);

        // The first leaf fixes the shared dimension; each later leaf compares primary keys. For
        // example, leaves with org ids 10, 10 and 20 leave the flag false after the third.
        if (this.hasNecessityOrg) {
            Dimension orgField = indexSourceModel.getOrgField();
            if (this.dimOrg == null) {
                this.dimOrg = orgField.getDynamic();
            } else this.hasNecessityOrg = this.dimOrg.getPkValue().equals(orgField.getPkValue());
        }

        // Uses the same first-wins comparison as the org check above, applied to the period field
        // of the source model.
        if (this.hasNecessityPeriod) {
            Dimension periodField = indexSourceModel.getPeriodField();
            if (this.dimPeriod == null) {
                this.dimPeriod = periodField.getDynamic();
            } else this.hasNecessityPeriod = this.dimPeriod.getPkValue().equals(periodField.getPkValue());
        }

        fasIndex.setModel(indexSourceModel);

        fasIndex.setAggregate(dy.getString("aggregate"));  // 聚合类型
        fasIndex.setAggregateobject(dy.getString("aggregateobject"));  // 条件
        fasIndex.setAggregateformulaJson(dy.getString(FAFUtils.bigTextField("aggregateformula"))); // 行公式条件

        // 聚合分析度量
        fasIndex.setAggmeasure(dy.getString("aggmeasure.number"));
        // Count-type aggregates also record the numbers of their aggregation dimensions; an empty
        // collection leaves them unset.
        if (FAFIndexAggregateEnum.COUNT.eq(fasIndex.getAggregate())) {
            DynamicObjectCollection aggdimension = dy.getDynamicObjectCollection("aggdimension");
            if (!aggdimension.isEmpty()) {
                String[] arr = aggdimension.stream().map(dynamicObject -> dynamicObject.getString("fbasedataid.number")).toArray(String[]::new);
                fasIndex.setAggdimensions(arr);
            }
        }

        // 引入维度条件
        fasIndex.setCrConditionJson(dy.getString(FAFUtils.bigTextField("dimensioncondition")));

        return fasIndex;
    }

    /**
     * 创建复合指标
     *
     * @param dependencyIndex 依赖指标列表（所有父指标id列表）
     * @param dy              该指标数据
     * @return {@link FAFIndex}
     */
    private FAFIndex createCompositeIndex(Set<Object> dependencyIndex, DynamicObject dy) {
        // As in the elementary case, a composite built while root is null becomes the root itself.
        FAFCompositeIndex fasIndex = new FAFCompositeIndex(this.root, dy.getPkValue()); // 底层最近派生关系的子类父指标，默认本指标
        if (this.root == null) this.root = fasIndex;

        // The ancestor set is handed to this node, and its own id is then added, so every child is
        // checked against this node and all its ancestors.
        fasIndex.setDependencyIndex(dependencyIndex);
        fasIndex.getDependencyIndex().add(dy.getPkValue());

        this.initCommon(dy, fasIndex);

        fasIndex.setIndexformula(dy.getString("indexformula"));

        // Children are built from this node's dependency set, which now includes this node's own
        // id.
        List<FAFIndex> indexformulaargs = this.createIndexformulaargs(fasIndex.getDependencyIndex(), dy);
        fasIndex.setIndexformulaargs(indexformulaargs);

        return fasIndex;
    }

    /**
     * 创建复合指标依赖的指标
     *
     * @param dependencyIndex 依赖指标列表（当前指标的所有父指标id列表，可能包含祖父指标id）
     * @param dy              该指标数据
     * @return {@link List}<{@link FAFIndex}>
     */
    private List<FAFIndex> createIndexformulaargs(Set<Object> dependencyIndex, DynamicObject dy) {
        DynamicObjectCollection dyc = dy.getDynamicObjectCollection("indexformulaargs"); // 指标公式参数
        List<FAFIndex> list = new ArrayList<>(dyc.size());

        // All referenced records are loaded and checked for existence and cycles before any child
        // is built, so a bad reference fails before the tree grows.
        List<DynamicObject> dyList = new ArrayList<>(dyc.size());
        for (DynamicObject object : dyc) {
            Object fbasedataid_id = object.get("fbasedataid_id");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(fbasedataid_id, dataEntityType);
            if (dynamicObject == null)
                throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro", ResManager.loadKDString("复合指标“%s”依赖的指标不存在。", "FAFIndexDynamicObject_4", "macc-faf-business")), new Object[]{dy.getString("name")});
            // Only the direct reference is checked here; deeper cycles are caught when the
            // recursion reaches them with the larger set.
            this.checkCircularRefeerence(dependencyIndex, dynamicObject);
            dyList.add(dynamicObject);
        }

        // Recursion happens here: a composite child runs createCompositeIndex and comes back
        // through this method for its own arguments.
        for (DynamicObject dynamicObject : dyList) {
            list.add(this.toFASIndex(dependencyIndex, dynamicObject));
        }

        return list;
    }

    /**
     * 权限校验
     *
     * @param useOrgId 使用组织id
     * @throws KDBizException 业务异常
     */
    public void checkPerm(Long useOrgId) throws KDBizException {
        // With no org, the permission check is skipped entirely.
        if (useOrgId == null) return;
        Object value = BaseDataServiceHelper.getBaseDataIdInFilter("pa_fasindex", useOrgId).getValue();
        // Access passes only when the filter value is a Set that holds the root record's primary
        // key; any other value type falls through to the error.
        if (value instanceof Set) {
            Set<Object> dataids = FAFUtils.cast(value);
            if (dataids.contains(this.rootDy.getPkValue())) return;
        }
        throw new KDBizException(ResManager.loadKDString("没有该指标的访问权限，请联系管理员。", "FAFIndexDynamicObject_5", "macc-faf-business"));
    }

    /**
     * 启用校验
     *
     * @throws KDBizException 业务异常
     */
    public void checkEnable() throws KDBizException {
        // Only the exact string "0" counts as disabled, so a null or any other value passes.
        if ("0".equals(this.rootDy.getString("enable"))) {
            Object name = FAFUtils.safeGet(this.rootDy, "name");
            Object number = FAFUtils.safeGet(this.rootDy, "number");
            throw new KDBizException(String.format(ResManager.loadKDString("指标（编号：%1$s；名称：%2$s）已被禁用。", "FAFIndexDynamicObject_6", "macc-faf-business"), number, name));
        }
    }

    private void parseParams(Map<Long, Object[]> params) {
        List<String> grouperFields = this.root.getParamsGrouperFields(); // Query Params
        // The grouper list and the filter list on the root are reset on every call, so parameters
        // from an earlier calculation do not carry over.
        grouperFields.clear();
        List<QFilter> qFilters = new ArrayList<>();
        if (params != null && !params.isEmpty()) {
            try {
                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
                for (Map.Entry<Long, Object[]> entry : entries) {
                    Dimension dimension = Dimension.create(entry.getKey());
                    grouperFields.add(dimension.getNumber());

                    Object[] vals = entry.getValue();
                    // A dimension listed with null or empty values still becomes a grouper field
                    // but adds no filter.
                    if (vals != null && vals.length > 0) {
                        // Date dimensions get a range filter built from the given values; other
                        // dimensions convert each value to the dimension's data type and use an
                        // "in" filter.
                        if (dimension.isDate()) {
                            QFilter betweenAndQFilter = FAFParseParamsUtil.createBetweenAndQFilter(dimension.getDynamic(), vals);
                            qFilters.add(betweenAndQFilter);
                        } else {
                            List<Object> pks = new ArrayList<>(vals.length);
                            for (Object val : vals) {
                                pks.add(dimension.getDataType().convertValue(val));
                            }
                            qFilters.add(new QFilter(dimension.getNumber(), "in", pks));
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while reading the parameters, such as an unknown dimension id or a
                // value that cannot be converted, is reported as an input error.
                throw FAFUtils.bizExption(ResManager.loadKDString("入参错误：", "FAFIndexDynamicObject_14", "macc-faf-business"), ex);
            }
        } else grouperFields.addAll(this.createDefaultgrouper());

        // Cleared and refilled rather than replaced, so code that already holds this list sees the
        // new filters.
        this.root.getParamsQFilters().clear();
        this.root.getParamsQFilters().addAll(qFilters);
    }

    private void fillRoot() {
        if (this.hasNecessityOrg) this.root.setDimensionOrg(this.dimOrg); // org

        if (this.hasNecessityPeriod) this.root.setDimensionPeriod(this.dimPeriod); // period

        // Date processing is always switched on before the process object is handed to the root.
        this.dateProcess.setNeedProcess(true);
        this.root.setDateProcess(this.dateProcess); // 处理时间维度
    }

    /**
     * 处理对比参数（同比 环比）
     *
     * @param params 参数
     */
    private void fillComparisonParams(Map<Long, Object[]> params) {
        // The comparison types go on the root even when no period is needed.
        this.root.setComparisonTypeList(this.dto.getComparionTypeList()); // 求同比、环比


        // Period data is required only when the root says it needs a period; otherwise no link map
        // is loaded.
        if (this.root.needPeriod()) {
            // Comparison needs one shared period dimension across all leaves and a non-null
            // parameter map; missing either one stops the calculation.
            if (!this.hasNecessityPeriod || (this.dimPeriod == null || params == null))
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("当前指标参与计算的分析模型必要维度“会计期间”不同，无法计算同比或环比。", "FAFIndexDynamicObject_8", "macc-faf-business")));
            if (FAFDimensionTypeEnum.DATE.eqScene(this.dimPeriod))
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("“期间/时间”必要维度为日期类型时不能计算同比或环比。", "FAFIndexDynamicObject_9", "macc-faf-business")));
            // Period values are looked up by the period dimension's id, so the parameters must
            // contain that dimension as a key.
            Object[] periodIds = params.get(this.dimPeriod.getLong("id"));
            if (periodIds == null || periodIds.length <= 0)
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("计算同比/环比，必须指定“期间”值。", "FAFIndexDynamicObject_10", "macc-faf-business")), this.dimPeriod.getString("name"));
            // Each period value is converted to Long before the linked periods for year-on-year or
            // period-on-period comparison are loaded.
            Object[] ids = Arrays.stream(periodIds).map(o -> FAFIndexBusinessHelper.covertTypeTo(this.dimPeriod.getString("name"), Long.class, o)).toArray();
            this.linkMap = dto.loadLinkMap(this.dimPeriod, ids); // 获取对应外部期间 同比 环比时间
            this.root.setLinkMap(this.linkMap);
        }
    }

    /**
     * 按混合参数计算指标
     *
     * @param mixParams      入参
     * @param comparisontype 求同比或环比 e.g.C_00
     * @return {@link FAFIndex}
     */
    public FAFIndex calculateMix(Map<String, Object> mixParams, String comparisontype) {
        logger.info("call calculateMix => mixParams: {}", SerializationUtils.toJsonString(mixParams));
        // A missing "requestSource" is stored as "test"; "qing" switches org matches to variables
        // below.
        this.root.setRequestSource(String.valueOf(mixParams.getOrDefault("requestSource", "test")));
        Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));
        // The full calculation runs first; the "matchs" entries then add to the root it returns.
        FAFIndex fasIndex = calculate(params, FAFComparisonDTO.quickCreate(comparisontype));  // 整合

        List<Map<String, Object>> matchs = FAFUtils.cast(mixParams.get("matchs"));
        if (matchs != null) {
            for (Map<String, Object> match : matchs) {
                Long dimensionPkvalue = (Long) match.get("dimensionid");
                // A match whose dimension is the shared org dimension is handled specially; when
                // there is no shared org, every match takes the other branch.
                if (this.dimOrg != null && dimensionPkvalue.equals(this.dimOrg.getPkValue())) {  // 会计主体
                    // For "qing" requests, the org match becomes a substitution variable keyed by
                    // the org number instead of a filter.
                    if ("qing".equals(this.root.getRequestSource())) {
                        Object variable = match.get("variable");  // 指标组织替换变量
                        fasIndex.getVariableList().add(new FAFVariable(fasIndex.getOrgNumber(), variable));
                    } else {
                        QFilter qFilter = FAFParseParamsUtil.createQFilter(this.dimOrg, match);
                        if (qFilter != null) fasIndex.getParamsQFilters().add(qFilter);
                    }
                } else {
                    DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPkvalue, "pa_dimension");
                    // Besides the org dimension, only date-type dimensions are accepted; a null
                    // filter from the helper is simply not added.
                    if (paDimension != null && FAFDimensionTypeEnum.DATE.eqScene(paDimension)) {  // 日期
                        QFilter qFilter = FAFParseParamsUtil.createQFilter(paDimension, match);
                        if (qFilter != null) fasIndex.getParamsQFilters().add(qFilter);
                        continue;
                    }
                    // An existing dimension that is not of date type is rejected, and the message
                    // names it.
                    if (paDimension != null)
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”入参错误。", "FAFIndexDynamicObject_11", "macc-faf-business"), FAFUtils.safeGet(paDimension, "name").toString()));

                    // Reached when the dimension id loads nothing.
                    throw new KDBizException(ResManager.loadKDString("入参中有不存在的维度。", "FAFIndexDynamicObject_12", "macc-faf-business"));
                }

            }
        }
        // The whole mix map is stored last, after the root's "params" entry was set inside
        // calculate.
        fasIndex.setMixParams(mixParams);
        return fasIndex;
    }

    /**
     * 直接计算
     *
     * @param params 维度ID=维度数值id[]
     * @return {@link FAFIndex} 指标对象
     */
    @Deprecated
    public FAFIndex calculate(Map<Long, Object[]> params) {
        return this.calculate(params, FAFComparisonDTO.quickCreate(FAFComparisonEnum.C_00.getCode()));
    }

    /**
     * 指定计算
     *
     * @param params         Map<维度ID, 数值id[]>
     * @param comparisontype 比较类型编码 {@link FAFComparisonEnum}
     * @return {@link FAFIndex}
     */
    public FAFIndex calculate(Map<Long, Object[]> params, String comparisontype) {
        return this.calculate(params, FAFComparisonDTO.quickCreate(comparisontype));
    }

    /**
     * 计算
     *
     * @param params     Map<维度ID, 数值id[]>
     * @param comparison 比较参数
     * @return {@link FAFIndex}
     */
    public FAFIndex calculate(Map<Long, Object[]> params, Map<String, Object> comparison) {
        return this.calculate(params, FAFComparisonDTO.create(comparison));
    }

    /**
     * 按入参计算
     *
     * @param params 入参
     * @param dto    比较参数
     * @return {@link FAFIndex} 指标对象
     */
    @Deprecated
    public FAFIndex calculate(Map<Long, Object[]> params, FAFComparisonDTO dto) {
        // The full calculation pipeline; every other calculate overload and calculateMix end up
        // here.
        logger.info("call calculate => params: {} FASComparisonDTO: {}", SerializationUtils.toJsonString(params), dto.getComparionTypeList());
        // Filters must be on the root before the next step copies them into each elementary index.
        this.parseParams(params);                   // 设置QFilters
        this.setThisParamsQFilters();
        // Offset indexes are added before fillRoot, so their org and period dimensions have
        // already taken part in the shared-dimension checks.
        this.buildCustomIndex();
        this.fillRoot();                            // 处理时间维度
        // Must be assigned before fillComparisonParams, which reads this.dto.
        this.dto = dto;                             // 获取比较条件
        this.root.getMixParams().put("params", params);
        this.fillComparisonParams(params);

        return this.root;
    }

    private void setThisParamsQFilters() {
        // Each elementary index receives the filters of its own root, appended to whatever it
        // already holds.
        this.getRoot().getElementaryIndexMap().values().forEach(fafIndex ->
                fafIndex.getParamsQFilters().addAll(fafIndex.getRoot().getParamsQFilters()));
    }

    private void buildCustomIndex() {
        // An exact class check: only a root that is exactly FAFCompositeIndex is scanned for
        // offset functions.
        if (this.root.getClass() == FAFCompositeIndex.class) {
            long systemId = ((DynamicObject) this.root.getSystem()).getLong("id");
            List<FAFCompositeIndex> compositeIndexList;
            // With process indexes included, every composite in the tree is scanned; otherwise
            // only the root formula is scanned.
            if (this.root.isIncludeProcess()) {
                compositeIndexList = this.root.getAllIndexMap().values().stream().filter(t -> t instanceof FAFCompositeIndex)
                        .map(t -> (FAFCompositeIndex) t).collect(Collectors.toList());
            } else {
                compositeIndexList = Collections.singletonList((FAFCompositeIndex) this.root);
            }

            for (FAFCompositeIndex compositeIndex : compositeIndexList) {
                // Formulas are parsed down to base terms within the root's index system, and only
                // trees that contain an offset function lead to new indexes.
                ExpressionNode rootNode = FormulaEngine.recurseParseToBase(compositeIndex.getIndexformula(), systemId);
                if (FormulaEngine.containsOffSetFunction(rootNode)) {
                    this.addOffSetFunctionIndex(rootNode);
                }
            }
        }
    }

    private void addOffSetFunctionIndex(ExpressionNode offSetNode) {
        // The parsed tree is simplified against all known indexes and turned back into text; the
        // offset arguments are then read from that text.
        String expression = FormulaEngine.simplyExpression(offSetNode, this.root.getAllIndexMap()).toString();
        List<Map<String, String>> offsetParams = StringFunctionHelper.getOffsetParams(expression);
        // The referenced numbers are deduplicated so that one query loads all their records;
        // Collectors.toMap throws if two loaded records share a number.
        Set<String> offsetIndexNumbers = offsetParams.stream().map(m -> m.get("indexNumber")).collect(Collectors.toSet());
        // 获取该offset函数对应基础指标的DynamicObject
        Map<String, DynamicObject> indexMap = BusinessDataServiceHelper
                .loadFromCache("pa_fasindex", new QFilter[]{new QFilter("number", "in", offsetIndexNumbers)})
                .values().stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));

        // Each offset call gets its own elementary index; a number with no loaded record is
        // skipped silently.
        for (Map<String, String> offsetFunMap : offsetParams) {
            String offsetFunStr = offsetFunMap.get("offsetFunStr");
            String indexNumber = offsetFunMap.get("indexNumber");
            String offset = offsetFunMap.get("offset");
            // 添加offset函数对应的基础指标
            if (indexMap.containsKey(indexNumber)) {
                DynamicObject indexObj = indexMap.get(indexNumber);
                String offsetCalExp = StringFunctionHelper.getOffsetCalExp(offsetFunStr);
                // The loaded record's number is replaced by the offset expression, so the new
                // index and its map keys use that expression as the number.
                indexObj.set("number", offsetCalExp);
                FAFIndex elementaryIndex = createElementaryIndex(indexObj);
                Map<Long, Long> offSetMap = new HashMap(16);
                // The offset must be a plain integer string; anything else throws
                // NumberFormatException.
                int offPeriod = Integer.parseInt(offset);
                FafIndexPeriodHelper.getCustomIndexFilter(elementaryIndex, root.getParamsQFilters(), offPeriod, offSetMap);
                // The helper fills the map from the root's period filters shifted by the offset;
                // an empty result means no period was given.
                if (offSetMap.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请指定需要查询的“期间”。", "FAFIndexDynamicObject_13", "macc-faf-business"));
                }
                elementaryIndex.setOffSetFuncValue(offPeriod);
                // Registered under the offset expression, so two offsets of the same base index
                // produce two separate entries.
                this.elementaryIndexMap.put(offsetCalExp, elementaryIndex);
                this.allIndexMap.put(offsetCalExp, elementaryIndex);
            }
        }
    }
}
