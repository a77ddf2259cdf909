package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapSQLBuilder;

/**
 * 多维（BCM/EPM）数据源同步方案的取数信息
 * <p>
 * 由 {@link kd.macc.faf.helper.FAFSyncDataSchemeHelper#buildOlapDataExtractingDTO} 按同步方案构建，
 * 再调用 {@link #buildExtractingValues()} 把取数参数（组织、期间）转换为数据源维度的成员过滤。
 */
public class OlapDataExtractingDTO implements Serializable {

    private static final long serialVersionUID = -7764163019381519032L;

    /**
     * 查询维度类型：转换维度（成员组合决定写入的目标度量列）
     */
    public static final int SELECT_TYPE_TRANS = 1;

    /**
     * 查询维度类型：行键维度（成员组合构成目标数据行）
     */
    public static final int SELECT_TYPE_CHANGE_ROWKEY = 2;

    private Long schemeId;

    private Long analysisModelId;

    /**
     * 分析模型明细数据表的实体编码
     */
    private String analysisModelDyObj;

    private OlapFromServiceEnum dataSourceTypeEnum;

    /**
     * 体系（BCM 合并体系/EPM 预算体系）id
     */
    private Long moduleId;

    /**
     * 立方（BCM）或数据集（EPM）编号
     */
    private String cubeCatelog;

    private Set<Long> orgIdSet = new LinkedHashSet<>(0);

    private Set<Long> periodIdSet = new LinkedHashSet<>(0);

    private String orgDimNumber;

    private String periodDimNumber;

    /**
     * 数据源维度 -> 维度成员实体
     */
    private Map<String, String> dimEntityMapping = new HashMap<>(8);

    /**
     * 数据源维度 -> 目标字段（写入成员 id）
     */
    private Map<String, String> fieldMappings = new LinkedHashMap<>(8);

    /**
     * 目标字段 -> 常量
     */
    private Map<String, Object> defaultValueMap = new LinkedHashMap<>(4);

    private List<MappingRelationShipDTO> mappingRelationShipDTOs = new ArrayList<>(2);

    /**
     * 转换维度成员组合（按转换维度顺序） -> 目标度量
     */
    private Map<List<String>, String> transformFieldIndexMap = new LinkedHashMap<>(8);

    private final Set<String> rowKeyDims = new LinkedHashSet<>(8);

    private final Set<String> transDims = new LinkedHashSet<>(4);

    /**
     * 数据源维度 -> 取数成员
     */
    private Map<String, Set<String>> dimFilters = new LinkedHashMap<>(8);

    private boolean haveTime;

    private boolean createStamp;

    private boolean extractingValuesBuilt;

    /**
     * 把取数参数的组织、期间（目标维度成员 id）转换为对应数据源维度的成员过滤：
     * 经映射关系的维度，按映射反查来源成员；直接取数据源维度的，目标成员即数据源成员。
     * 只执行一次。
     */
    public void buildExtractingValues() {
        if (extractingValuesBuilt) {
            return;
        }
        addTargetFilter(orgDimNumber, orgIdSet);
        addTargetFilter(periodDimNumber, periodIdSet);
        extractingValuesBuilt = true;
    }

    private void addTargetFilter(String targetDimNumber, Set<Long> targetIds) {
        if (targetDimNumber == null || targetIds == null || targetIds.isEmpty()) {
            return;
        }
        for (MappingRelationShipDTO mapping : mappingRelationShipDTOs) {
            if (mapping == null || !targetDimNumber.equals(mapping.getTargetDimensionNumber())) {
                continue;
            }
            List<Set<String>> sourceValues = mapping.getSourceValuesOfTargets(targetIds);
            for (int i = 0; i < sourceValues.size(); i++) {
                String olapDim = mapping.getSourceOlapDimNumbers().get(i);
                if (!sourceValues.get(i).isEmpty()) {
                    addDimFilterOfMemberIds(olapDim, sourceValues.get(i));
                } else {
                    addDimFilter(olapDim, new LinkedHashSet<>());
                }
            }
            return;
        }
        for (Map.Entry<String, String> en : fieldMappings.entrySet()) {
            if (targetDimNumber.equals(en.getValue())) {
                Set<String> ids = new LinkedHashSet<>(targetIds.size());
                targetIds.forEach(id -> ids.add(String.valueOf(id)));
                addDimFilterOfMemberIds(en.getKey(), ids);
            }
        }
    }

    /**
     * 成员 id 转为维度成员实体中的成员编码后加入维度过滤；维度没有成员实体时不过滤
     */
    private void addDimFilterOfMemberIds(String olapDim, Collection<String> memberIds) {
        String memberEntity = dimEntityMapping.get(olapDim);
        if (memberEntity == null) {
            return;
        }
        Set<Long> ids = new LinkedHashSet<>(memberIds.size());
        for (String id : memberIds) {
            ids.add(Long.valueOf(id));
        }
        QFilter filter = new QFilter("id", "in", ids);
        if (moduleId != null) {
            filter.and(new QFilter("model", "=", moduleId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(memberEntity, "id,number", filter.toArray());
        Set<String> numbers = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            numbers.add(row.getString("number"));
        }
        addDimFilter(olapDim, numbers);
    }

    /**
     * 添加维度成员过滤；该维度已有过滤时取交集
     */
    public void addDimFilter(String olapDim, Collection<String> members) {
        Set<String> existed = dimFilters.get(olapDim);
        if (existed == null) {
            dimFilters.put(olapDim, new LinkedHashSet<>(members));
        } else {
            existed.retainAll(members);
        }
    }

    public void addRowKeyDim(String olapDim) {
        if (!transDims.contains(olapDim)) {
            rowKeyDims.add(olapDim);
        }
    }

    public void addTransDim(String olapDim) {
        rowKeyDims.remove(olapDim);
        transDims.add(olapDim);
    }

    /**
     * @return 查询维度，键为 {@link #SELECT_TYPE_TRANS}、{@link #SELECT_TYPE_CHANGE_ROWKEY}
     */
    public Map<Integer, List<String>> getSelectDimensionMap() {
        Map<Integer, List<String>> map = new LinkedHashMap<>(2);
        map.put(SELECT_TYPE_CHANGE_ROWKEY, new ArrayList<>(rowKeyDims));
        map.put(SELECT_TYPE_TRANS, new ArrayList<>(transDims));
        return map;
    }

    /**
     * 数据源取数行的结构：度量在前，再是行键维度、转换维度（与 OLAP 查询结果的列顺序一致）
     */
    public RowMeta buildOlapRowMeta() {
        List<Field> fields = new ArrayList<>(1 + rowKeyDims.size() + transDims.size());
        fields.add(new Field(OlapSQLBuilder.DEFAULT_MEASURE, DataType.BigDecimalType));
        for (String dim : rowKeyDims) {
            fields.add(new Field(dim, DataType.StringType));
        }
        for (String dim : transDims) {
            fields.add(new Field(dim, DataType.StringType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public String getAnalysisModelDyObj() {
        return analysisModelDyObj;
    }

    public void setAnalysisModelDyObj(String analysisModelDyObj) {
        this.analysisModelDyObj = analysisModelDyObj;
    }

    public OlapFromServiceEnum getDataSourceTypeEnum() {
        return dataSourceTypeEnum;
    }

    public void setDataSourceTypeEnum(OlapFromServiceEnum dataSourceTypeEnum) {
        this.dataSourceTypeEnum = dataSourceTypeEnum;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getCubeCatelog() {
        return cubeCatelog;
    }

    public void setCubeCatelog(String cubeCatelog) {
        this.cubeCatelog = cubeCatelog;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public void setOrgDimNumber(String orgDimNumber) {
        this.orgDimNumber = orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public void setPeriodDimNumber(String periodDimNumber) {
        this.periodDimNumber = periodDimNumber;
    }

    public Map<String, String> getDimEntityMapping() {
        return dimEntityMapping;
    }

    public void setDimEntityMapping(Map<String, String> dimEntityMapping) {
        this.dimEntityMapping = dimEntityMapping;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public void setFieldMappings(Map<String, String> fieldMappings) {
        this.fieldMappings = fieldMappings;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public void setDefaultValueMap(Map<String, Object> defaultValueMap) {
        this.defaultValueMap = defaultValueMap;
    }

    public List<MappingRelationShipDTO> getMappingRelationShipDTOs() {
        return mappingRelationShipDTOs;
    }

    public void setMappingRelationShipDTOs(List<MappingRelationShipDTO> mappingRelationShipDTOs) {
        this.mappingRelationShipDTOs = mappingRelationShipDTOs;
    }

    public Map<List<String>, String> getTransformFieldIndexMap() {
        return transformFieldIndexMap;
    }

    public void setTransformFieldIndexMap(Map<List<String>, String> transformFieldIndexMap) {
        this.transformFieldIndexMap = transformFieldIndexMap;
    }

    public Map<String, Set<String>> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Set<String>> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public boolean isHaveTime() {
        return haveTime;
    }

    public void setHaveTime(boolean haveTime) {
        this.haveTime = haveTime;
    }

    public boolean isCreateStamp() {
        return createStamp;
    }

    public void setCreateStamp(boolean createStamp) {
        this.createStamp = createStamp;
    }

    @Override
    public String toString() {
        return "OlapDataExtractingDTO{schemeId=" + schemeId + ", source=" + dataSourceTypeEnum + ", cube='" + cubeCatelog
                + "', rowKeyDims=" + rowKeyDims + ", transDims=" + transDims + ", dimFilters=" + dimFilters
                + ", fieldMappings=" + fieldMappings + ", mappings=" + mappingRelationShipDTOs + '}';
    }
}
