/*
 * Holds state shared across an index tree, where each index points to a root, or to itself when
 * built with a null root. The org dimension, period dimension and date process fall back lazily to
 * the root's values on first read and are then cached on the index. Root-level grouper fields,
 * QFilters and mix params are read by child indexes through root. getDimensions intersects the
 * source dimensions of the elementary indexes and orders org first, then period. The class also
 * carries the precision, capped at 10, and the period offset map and offset function value used
 * when elementary indexes build their queries.
 */
package kd.macc.faf.fas.index.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * <pre>
 *     the index
 * </pre>
 *
 *
 */
public class FAFIndex extends FAFComparisonProcess {

    private static final long serialVersionUID = 1L;
    // 全局参数：分组字段。
    List<String> paramsGrouperFields = new ArrayList<>();
    // 全局参数: 过滤条件。
    List<QFilter> paramsQFilters = new ArrayList<>();

    protected FAFIndex root;
    private final Object pkValue;
    private String number;
    private String name;

    /**
     * 系统语义。
     */
    private Object system;
    /**
     * 精度。
     */
    private Integer precision;
    /**
     * getDimensions casts every value to FAFElementaryIndex, so only elementary indexes may be
     * stored here, and the map must be set before that call.
     */
    private Map<String, FAFIndex> elementaryIndexMap;
    private Map<String, FAFIndex> allIndexMap;
    /**
     * <pre>
     *     是否包含期初和期末。默认true, 后继的复合指标控制自己的。
     * </pre>
     */
    private boolean isIncludeProcess = true;
    /**
     * <pre>
     *     是否处理元数据数据源。
     * </pre>
     */
    private boolean microservice = false;
    /**
     * <pre>
     *     org和period非常重要。不管基础指标和复合指标是否需要，都需要提供。但放入paramsQFilters要根据需求设置。
     * </pre>
     */
    private DynamicObject dimOrg;
    /**
     * 指标参数的变量，简单地引用即可。
     */
    private final List<FAFVariable> variableList = new ArrayList<>();
    private DynamicObject dimPeriod;
    private List<DynamicObject> dimensions;
    private FAFDateProcess dateProcess;

    /**
     * 数据的请求来源。
     * 默认：test
     */
    private String requestSource = "test";

    /**
     * setMixParams replaces this reference, and elementary indexes read it from the root to build
     * their calculation params.
     */
    private Map<String, Object> mixParams = new HashMap<>();
    /**
     * 用于执行周期偏移
     */
    private Map<Long, Long> periodOffsetMap = new HashMap<>(16);
    /**
     * 周期计算类型，0表示不计算。
     */
    private int offSetFuncValue = 0;

    /**
     * A null root makes this index its own root, so every root-level lookup resolves to itself.
     */
    public FAFIndex(FAFIndex root, Object pkValue) {
        if (root == null) {
            this.root = this;
        } else {
            this.root = root;
        }
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getSystem() {
        return system;
    }

    public void setSystem(Object pkValueSystem) {
        this.system = pkValueSystem;
    }

    public List<FAFVariable> getVariableList() {
        return this.variableList;
    }

    public void setIncludeProcess(boolean includeProcess) {
        isIncludeProcess = includeProcess;
    }

    public void setMicroservice(boolean microservice) {
        this.microservice = microservice;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getPrecision() {
        // A null precision or one above 10 becomes 10. For example, 12 gives 10 and 4 stays 4.
        if (this.precision == null || this.precision > 10) {
            return 10;
        }
        return this.precision;
    }

    @Override
    public String getRequestSource() {
        return this.requestSource;
    }

    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    public Map<String, FAFIndex> getElementaryIndexMap() {
        return elementaryIndexMap;
    }

    public void setElementaryIndexMap(Map<String, FAFIndex> map) {
        this.elementaryIndexMap = map;
    }

    public Map<String, FAFIndex> getAllIndexMap() {
        return allIndexMap;
    }

    public void setAllIndexMap(Map<String, FAFIndex> allIndexMap) {
        this.allIndexMap = allIndexMap;
    }

    public DynamicObject getDimensionOrg() {
        // The root's org is copied on the first read that finds no value. After that it stays
        // fixed even if the root changes.
        if (dimOrg == null) {
            this.dimOrg = root.dimOrg;
        }
        return dimOrg;
    }

    public void setDimensionOrg(DynamicObject dimOrg) {
        this.dimOrg = dimOrg;
    }

    public DynamicObject getDimensionPeriod() {
        if (dimPeriod == null) {
            this.dimPeriod = root.dimPeriod;
        }
        return dimPeriod;
    }

    public void setDimensionPeriod(DynamicObject dimPeriod) {
        this.dimPeriod = dimPeriod;
    }

    public List<QFilter> getParamsQFilters() {
        return paramsQFilters;
    }

    public List<String> getParamsGrouperFields() {
        return paramsGrouperFields;
    }

    public List<DynamicObject> getDimensions() {
        if (dimensions == null) {
            // Throws if the elementary map was never set. retainAll keeps only the dimensions that
            // are equal in every elementary index's list.
            for (FAFIndex fasIndex : elementaryIndexMap.values()) {
                FAFElementaryIndex elementaryIndex = (FAFElementaryIndex) fasIndex;
                List<Dimension> dimensionList = elementaryIndex.getModel().getDimensions();
                List<DynamicObject> collect = dimensionList.stream().map(BusinessDynamic::getDynamic).collect(Collectors.toList());
                if (dimensions == null) {
                    dimensions = collect;
                } else {
                    dimensions.retainAll(collect);
                }
            }
            if (dimensions == null) {
                // With no elementary indexes, the result is an immutable empty list.
                dimensions = Collections.emptyList();
            } else {
                // 使组织维度在前，然后是期间维度。
                dimensions.sort((o1, o2) -> {
                    if (dimOrg != null) {
                        if (dimOrg.getPkValue().equals(o1.getPkValue())) {
                            return -1;
                        } else if (dimOrg.getPkValue().equals(o2.getPkValue())) {
                            return 1;
                        }
                    }
                    if (dimPeriod != null) {
                        if (dimPeriod.getPkValue().equals(o1.getPkValue())) {
                            return -1;
                        } else if (dimPeriod.getPkValue().equals(o2.getPkValue())) {
                            return 1;
                        }
                    }
                    return 0;
                });
            }
        }
        return dimensions;
    }

    @Override
    public FAFIndex getRoot() {
        return this.root;
    }

    @Override
    public String getIndexName() {
        return this.getName();
    }

    @Override
    public String getIndexNumber() {
        // The result is the NONE comparison prefix plus the raw number. getOriginalIndexNumber
        // returns the number without the prefix.
        return FAFComparisonMetaEnum.NONE.getPrefix() + this.number;
    }

    @Override
    public String getOriginalIndexNumber() {
        return this.number;
    }

    @Override
    public String[] grouper() {
        // A null grouper list gives an empty array, never null.
        List<String> grouper = this.root.getParamsGrouperFields();
        if (grouper == null) {
            return new String[0];
        }
        return grouper.toArray(new String[0]);
    }

    @Override
    public int getScale() {
        return this.getPrecision();
    }

    @Override
    public String getPeriodFieldName() {
        if (getDimensionPeriod() == null) {
            throw new KDBizException(ResManager.loadKDString("指标计算缺少必要维度。",
                "FAFIndex_0", "macc-faf-common", new Object[0]));
        }
        // Reads the field after getDimensionPeriod has filled dimPeriod from the root.
        return this.dimPeriod.getString("number");
    }

    @Override
    public boolean isIncludeProcess() {
        return isIncludeProcess;
    }

    @Override
    public boolean isMicroservice() {
        return microservice;
    }

    public void setDateProcess(FAFDateProcess dateProcess) {
        this.dateProcess = dateProcess;
    }


    public FAFDateProcess getDateProcess() {
        if (dateProcess == null) {
            // Falls back to the root's date process. If the root has none, this index gets its own
            // new instance, which is not shared with the root.
            if (root.dateProcess == null) {
                dateProcess = new FAFDateProcess();
            } else {
                dateProcess = root.dateProcess;
            }
        }
        return dateProcess;
    }

    @Override
    public String toString() {
        return name + '(' + number + ')';
    }

    @Override
    public String getParamsKey() {
        // The key uses this index's own grouper list, not the root's. Sorted grouper fields are
        // joined by "_", followed by sorted comparison types and the include flag. For example,
        // grouper [period, org], types [B, A] and true give "org_periodA_Btrue".
        String str = "";
        List<String> fields = getParamsGrouperFields();
        if (fields != null) {
            str = fields.stream().sorted().collect(Collectors.joining("_"));
        }
        List<String> ctlist = getComparisonTypeList();
        if (ctlist != null) {
            str = str + ctlist.stream().sorted().collect(Collectors.joining("_"));
        }
        str = str + isIncludeProcess();
        return str;
    }

    /**
     * 获取组织编码
     * @return String
     */
    public String getOrgNumber() {
        // Passes an empty string as the fallback when the org dimension has no number.
        return FAFUtils.safeGet(this.getDimensionOrg(), "number", "");
    }

    /**
     * 设置新指标混合计算的参数
     * @param mixParams 混合计算的参数
     */
    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }

    /**
     * 获取新指标混合计算的参数
     * @return Map<String, Object>
     */
    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public Map<Long, Long> getPeriodOffsetMap() {
        return periodOffsetMap;
    }

    public void setPeriodOffsetMap(Map<Long, Long> periodOffsetMap) {
        // Elementary indexes replace this map each time an offset query is built.
        this.periodOffsetMap = periodOffsetMap;
    }

    public int getOffSetFuncValue() {
        return offSetFuncValue;
    }

    public void setOffSetFuncValue(int offSetFuncValue) {
        this.offSetFuncValue = offSetFuncValue;
    }
}
