/*
 * Turns one source entity plus its aggregation settings, business condition and business formula
 * into the query for raw rows: a select-field list, a list of QFilters and an OrmInput.
 * getSelectFields builds and caches the field list on its first call and records calcFields at the
 * same time, so getcalcFieldArray returns an empty array until a query input has been built.
 * Filters combine the root index's global QFilters, "not in" exclusions taken from the root's mix
 * params, and the condition's own QFilter. When the offset function value is non-zero, a period
 * helper rewrites those filters and the resulting period map is stored on this index. A row filter
 * function is returned only when a condition expression exists, and a formula-to-value function
 * only for aggregate object "B".
 */
package kd.macc.faf.fas.index.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.BusinessCRCondition;
import kd.macc.faf.bservice.BusinessCRFormula;
import kd.macc.faf.bservice.index.EIndex;
import kd.macc.faf.bservice.index.IndexCalcParam;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.bservice.index.service.EIndexCalcService;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.fas.FafIndexPeriodHelper;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.faf.fas.index.func.FormulaToValueMapFunction;

/**
 * <p>
 *     基础指标。<br>
 *     基础指标是可以直接调用aggregate计算完成结果的指标，是构成复杂指标最基础可复用的指标。
 * </p>
 *
 */
public class FAFElementaryIndex extends FAFIndex implements IAggregateProcess {

    private static final Log logger = LogFactory.getLog(FAFElementaryIndex.class);
    private static final long serialVersionUID = 1L;

    /**
     * 指标的原始数据源实体。
     */
    private IndexSourceModel sourceModel;
    /**
     * aggregate，聚合计算类型。
     */
    private String aggregate;
    /**
     * aggregateobject，聚合对象标蓄。
     */
    private String aggregateobject;
    /**
     * crformula，业务表达式。
     */
    private BusinessCRFormula crFormula;
    /**
     * (aggregateobject = A)aggmeasure，聚合计算使用的度量。
     */
    private String aggmeasure;
    /**
     * aggdimension，聚合计算使用的维度。
     */
    private String[] aggdimensions;
    /**
     * crcondition，过滤条件。
     */
    private BusinessCRCondition crCondition;
    /**
     * 基础指标参与计算所需要的字段。 从原始业务数据查询时需要的字段。不可能查询整个实体的所有字段。
     * =维度 + grpparm + 度量 + crcondition + crformula。包含顺序。
     */
    private String selectAllFields;
    /**
     * 计算的字段，从数据库查询的字段，没有作为条件查询的字段。
     * 通过selectAllFields处理。
     */
    private LinkedHashSet<String> calcFields;

    public FAFElementaryIndex(FAFIndex root, Object pkValue) {
        super(root, pkValue);
    }

    public IndexSourceModel getModel() {
        return this.sourceModel;
    }

    public void setModel(IndexSourceModel sourceModel) {
        this.sourceModel = sourceModel;
    }

    @Override
    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }

    @Override
    public String getAggregateobject() {
        return aggregateobject;
    }

    public void setAggregateobject(String aggregateobject) {
        this.aggregateobject = aggregateobject;
    }

    @Override
    public BusinessCRFormula getCrFormula() {
        return crFormula;
    }

    /**
     * Each call parses the JSON into a new BusinessCRFormula. Its symbol fields feed the cached
     * select list, so the formula must be set before the first getOrmInput or getOffsetOrmInput.
     */
    public void setAggregateformulaJson(String aggregateformula) {
        this.crFormula = new BusinessCRFormula(aggregateformula);
    }

    @Override
    public String getAggKey() {
        // Object "A" aggregates the configured measure column. Object "B" aggregates the computed
        // "_formula_val" column that getcalcFieldArray appends. Any other value, including null,
        // gives an empty key.
        if (Objects.equals("A", this.aggregateobject)) {
            return this.aggmeasure;
        } else if (Objects.equals("B", this.aggregateobject)) {
            return "_formula_val";
        }
        return "";
    }

    private boolean isAggMeasure() {
        // Unlike getAggKey, this also requires a non-blank measure, so object "A" with a blank
        // measure adds no measure column to the select list.
        return Objects.equals("A", this.aggregateobject) && StringUtils.isNotBlank(this.aggmeasure);
    }

    private boolean isAggFormula() {
        return Objects.equals("B", this.aggregateobject) && this.crFormula != null
            && StringUtils.isNotBlank(this.crFormula.getExpression());
    }

    @Override
    public String getAggmeasure() {
        return aggmeasure;
    }

    public void setAggmeasure(String aggmeasure) {
        this.aggmeasure = aggmeasure;
    }

    /**
     * <pre>
     * COUNT 计算使用0精度，结果为整数。
     * </pre>
     * @return int
     */
    @Override
    public int getScale() {
        if (Objects.equals(FAFIndexAggregateEnum.COUNT.getCode(), this.getAggregate())) {
            return 0;
        }
        // Other aggregates use the index precision, which FAFIndex caps at 10.
        return super.getScale();
    }

    @Override
    public String[] getAggdimension() {
        // Returns the stored array itself, or null when none was set.
        if (this.aggdimensions != null) {
            return aggdimensions;
        }
        return null;
    }

    public void setAggdimensions(String[] aggdimensions) {
        this.aggdimensions = aggdimensions;
    }

    public void setCrConditionJson(String crConditionJson) {
        // Reads the entity number from the model, so setModel must be called first.
        this.crCondition = new BusinessCRCondition(getModel().getEntitynumber(), crConditionJson);
    }

    @Override
    public OrmInput getOrmInput() {
        // 从数据库读取原始业务数据。
        String entityName = this.getModel().getEntitynumber();
        // Cached after the first call, so later changes to the formula, condition or measure do
        // not alter the fields queried.
        String selectFields = this.getSelectFields();
        try {
            List<QFilter> offsetQfilters = this.getQFilters();
            // With a non-zero offset, the helper returns rewritten filters and fills offSetMap.
            // That map replaces the index's period offset map for use after the query.
            if (0 != getOffSetFuncValue()) { // 偏移计算、环比、同比
                Map<Long, Long> offSetMap = new HashMap<>(16);
                offsetQfilters = FafIndexPeriodHelper.getCustomIndexFilter(this, offsetQfilters, getOffSetFuncValue(), offSetMap);
                this.setPeriodOffsetMap(offSetMap);
            }
            RowMeta rowMeta = ORM.create().createRowMeta(entityName, selectFields);
            // The input is named "elementary_" plus the index name, and its row meta matches
            // exactly the cached select fields.
            OrmInput ormInput = new OrmInput("elementary_" + this.getIndexName(), entityName, selectFields,
                    offsetQfilters.toArray(new QFilter[0]), rowMeta);
            return ormInput;
        } catch (EntityNotExistsException ex) {
            // A missing entity is rethrown under error code "faf.exception". Any other failure is
            // logged and rethrown with a localized message that carries the index name and the
            // cause text.
            throw new KDBizException(ex, new ErrorCode("faf.exception", ex.getMessage()));
        } catch (Exception ex) {
            logger.error("getOrmInput 失败。", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("指标（%1$s）查询数据库时发生错误：“%2$s”，请检查相关配置后重试。",
                "FAFElementaryIndex_0", "macc-faf-business", new Object[0]),
                this.getName(), ex.getMessage()));
        }
    }

    /**
     * 环比、同比时使用。
     * @param code 联动方案
     * @return OrmInput orminput
     */
    @Override
    public OrmInput getOffsetOrmInput(final String code) {
        try {
            // Period mapping for this comparison code is read from the root. With no mapped
            // periods there is nothing to compare, and the caller gets null instead of an input.
            Map<Long, Long> linkMap = this.getRoot().getLinkMap().get(code);// 环比指数，计算出来的期间区间集合
            if (linkMap == null || linkMap.isEmpty()) {
                return null;
            }
            String entityName = this.getModel().getEntitynumber();
            String selectFields = this.getSelectFields();
            RowMeta rowMeta = ORM.create().createRowMeta(entityName, selectFields);
            final String period = this.getDimensionPeriod().getString("number");
            // Each QFilter is copied before editing because the list holds the root's shared
            // filter objects. Only the filter on the period dimension's number has its value
            // replaced by the mapped period ids.
            List<QFilter> offsetQfilters = this.getQFilters().stream().filter(Objects::nonNull)
                    .map(QFilter::copy).peek(qFilter -> {
                String property = qFilter.getProperty();
                if (property.equals(period)) {// 期间过滤条件，在环比计算中期间的区间一一对应
                    qFilter.__setValue(linkMap.keySet().toArray());
                }
            }).collect(Collectors.toList());
            // Runs after the period substitution, so the offset helper works on the comparison
            // periods, not the original ones.
            if (0 != getOffSetFuncValue()) { // 偏移计算、环比、同比
                Map<Long, Long> offSetMap = new HashMap<>(16);
                offsetQfilters = FafIndexPeriodHelper.getCustomIndexFilter(this, offsetQfilters, getOffSetFuncValue(), offSetMap);
                this.setPeriodOffsetMap(offSetMap);
            }
            OrmInput ormInput = new OrmInput("elementary_" + this.getIndexName(), entityName, selectFields,
                    offsetQfilters.toArray(new QFilter[0]), rowMeta);
            return ormInput;
        } catch (EntityNotExistsException ex) {
            throw new KDBizException(ex, new ErrorCode("faf.exception", ex.getMessage()));
        } catch (Exception ex) {
            logger.error("getOffsetOrmInput 失败。", ex);
            // Unlike getOrmInput, this message does not include the cause text.
            throw new KDBizException(ResManager.loadKDString("基础指标创建“OrmInput”失败。",
                "FAFElementaryIndex_1", "macc-faf-business", new Object[0]));
        }
    }

    @Override
    public FormulaFilterFunction getFormaluFilterFunc(RowMeta rowMeta) {
        // Returns null when the condition is absent or its expression is blank, so callers must
        // check for null before filtering rows.
        if (this.crCondition != null && StringUtils.isNotBlank(this.crCondition.getExpression())) {
            try {
                return new FormulaFilterFunction(rowMeta, this.crCondition);
            } catch (Exception ex) {
                throw new KDBizException(String.format(ResManager.loadKDString("指标（%1$s）构建过滤条件的表达式时发生错误：“%2$s”，请检查后重试。",
                    "FAFElementaryIndex_2", "macc-faf-business", new Object[0]),
                    this.getName(), ex.getMessage()));
            }
        }
        return null;
    }

    /**
     * 返回公式映射的结果集。
     * 1、如果基础指标中没有配置公式，表示数据源不处理。
     * 即使有过滤条件函数。
     * 2、中间组件处理完成后会放入公式结果集合。
     * IAggregateProcess功能。
     * @param rowMeta 行对象
     * @return FormulaToValueMapFunction
     */
    @Override
    public FormulaToValueMapFunction getFormulaToValueMapFunction(RowMeta rowMeta) {
        // Only object "B" gets a function, even if the formula expression is blank. Other objects
        // return null and leave rows unchanged.
        if (Objects.equals("B", this.getAggregateobject())) {
            return new FormulaToValueMapFunction(rowMeta, this);
        }
        return null;
    }

    /**
     * <pre>
     *     1、count类语义的指标，需要计算id.
     *     2、分组和过滤要同时考虑，不能出现重复是字段。
     * </pre>
     * @return String
     */
    private String getSelectFields() {
        if (this.selectAllFields == null) {
            Set<String> set = new LinkedHashSet<>(10);
            // COUNT needs the row id so that rows can be counted.
            if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
                set.add("id");
            }
            // Grouper fields come from the root, so every index under one root queries the same
            // grouping columns.
            List<String> grouper = this.root.getParamsGrouperFields();
            if (grouper != null) {
                set.addAll(grouper);
            }
            String[] aggdimension = this.getAggdimension();
            // Aggregation dimensions are queried only for COUNT.
            if (FAFIndexAggregateEnum.COUNT.eq(aggregate) && aggdimension != null) {
                set.addAll(Arrays.asList(aggdimension));
            }

            if (isAggMeasure()) {
                set.add(this.aggmeasure);
            }

            // Snapshot of the fields needed for calculation, taken before condition and formula
            // symbols are added.
            this.calcFields = new LinkedHashSet<>(set);

            if (this.crCondition != null) {
                String[] symboFields = this.crCondition.getSymboFields();
                String key;
                for (String symboField : symboFields) {
                    // A symbol such as "org.id" is queried as "org", so a reference and its id
                    // share one select column.
                    if (symboField.endsWith(".id")) {
                        key = symboField.substring(0, symboField.length() - 3);
                    } else {
                        key = symboField;
                    }
                    set.add(key);
                }
            }
            if (this.crFormula != null) {
                String[] symboFields = this.crFormula.getSymboFields();
                String key;
                for (String symboField : symboFields) {
                    if (symboField.endsWith(".id")) {
                        key = symboField.substring(0, symboField.length() - 3);
                    } else {
                        key = symboField;
                    }
                    set.add(key);
                }
            }

            // If condition and formula added no new columns, calcFields becomes null and
            // getcalcFieldArray returns an empty array. For example, set {id, org}, and a
            // condition on "org.id" maps to "org", so both sizes stay 2.
            if (this.calcFields.size() == set.size()) {
                this.calcFields = null;
            }
            this.selectAllFields = String.join(",", set);
        }
        return this.selectAllFields;
    }

    @Override
    public String[] getcalcFieldArray() {
        if (this.calcFields == null) {
            return new String[0];
        }
        // Adds the formula column into the stored set. Because it is a set, repeated calls do not
        // duplicate the column.
        if (isAggFormula()) {
            this.calcFields.add("_formula_val");
        }
        return this.calcFields.stream().filter(StringUtils::isNotBlank).toArray(String[]::new);
    }

    /**
     * <pre>
     *     基础指标的过滤条件汇总。
     * </pre>
     * @return List<QFilter>
     */
    private List<QFilter> getQFilters() {
        // A new list is built so adding entries does not change the root's list, though the
        // QFilter objects inside are the root's own.
        List<QFilter> list = new ArrayList<>(this.root.getParamsQFilters());
        list.addAll(getNotInQFilters());
        if (this.crCondition != null && this.crCondition.getConditionQFilter() != null) {
            list.add(this.crCondition.getConditionQFilter());
        }
        return list;
    }

    /**
     * <pre>
     *     排除维度。 只能排除数据实体原始维度。
     *     目前只是排除维度。
     * </pre>
     * @return List<QFilter>
     */
    private List<QFilter> getNotInQFilters() {
        // A fresh IndexCalcParam is built from the root's mix params on every call. An empty notIn
        // map yields no filters.
        IndexCalcParam indexCalcParam = getIndexCalcParam();
        Map<Long, Object[]> notIn = indexCalcParam.getNotIn();
        List<QFilter> qFilters = new ArrayList<>(notIn.size());
        Set<Map.Entry<Long, Object[]>> entries = notIn.entrySet();
        for (Map.Entry<Long, Object[]> entry : entries) {
            Dimension dimension = Dimension.create(entry.getKey());
            // Date dimensions are never excluded this way.
            if (dimension.isDate()) {
                continue;
            }
            Object[] vals = entry.getValue();
            List<Object> pks = new ArrayList<>(vals.length);
            for (Object val : vals) {
                // Each value is converted with the dimension's data type so the filter compares
                // values of the column's type.
                pks.add(dimension.getDataType().convertValue(val));
            }
            // One "not in" filter per dimension, keyed by the dimension number.
            qFilters.add(new QFilter(dimension.getNumber(), "not in", pks));
        }
        return qFilters;
    }

    @Override
    public IndexCalcParam getIndexCalcParam() {
        return new IndexCalcParam(this.root.getMixParams());
    }

    public EIndexCalcService buildEIndexCalcService() {
        // Built from this index's primary key and the number without the comparison prefix,
        // carrying the offset value and comparison link map.
        EIndex eIndex = EIndex.create(getPkValue());
        eIndex.setNumber(this.getOriginalIndexNumber());
        EIndexCalcService service = new EIndexCalcService(eIndex);
        service.setOffsetValue(this.getOffSetFuncValue());
        service.setComparisonLinkMap(this.getLinkMap());
        return service;
    }

    public BusinessCRCondition getCrCondition() {
        return this.crCondition;
    }
}
