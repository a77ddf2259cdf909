/*
 * Holds per-dimension value rules, given as filter JSON, for a source entity. prepare turns these
 * rules into filter conditions, transfers for dotted base-data fields, and formula scripts. Rules
 * are added with putConditionJson and kept in insertion order. prepare must run before
 * getFilterCondition, getDataSyncTransfer or getFormulaStr, whose maps stay null until then. Only
 * the first prepare call does work, so rules added afterwards, or a different RowMeta, have no
 * effect.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 数据同步的维度取值条件
 *
 */
public class DataSyncCondition implements Serializable {

    private static final long serialVersionUID = 5034287775994679023L;

    /**
     * 源单据实体类型
     */
    public final MainEntityType dataEntityType;

    /**
     * 维度取值条件的Json，使用的为LinkedMap，key为维度的标识编码number
     */
    private final Map<String, String> setValConditionMap;

    /**
     * 条件中引用基础资料属性的字段转换，key为过滤字段名
     */
    private Map<String, DataSyncTransfer> dataSyncTransferMap;

    /**
     * 维度取值规则对应的脚本
     */
    private Map<String, String> scriptMap;

    /**
     * 维度取值规则Json的条件过滤对象，key为维度的标识编码number
     */
    private Map<String, FilterCondition> filterConditionMap;

    /**
     * @param dataEntityType 源单据实体类型
     */
    public DataSyncCondition(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        // 保持顺序
        this.setValConditionMap = new LinkedHashMap<>();
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * @param dimNumber         维度标识
     * @param dimConditionJson 维度取值规则JSON
     */
    public void putConditionJson(String dimNumber, String dimConditionJson) {
        // A second rule for the same dimension replaces the first but keeps its original position.
        setValConditionMap.put(dimNumber, dimConditionJson);
    }

    /**
     * @return 配置了取值规则的维度标识
     */
    public Set<String> getConditionFields() {
        // Returns the live key view in insertion order, including dimensions whose JSON is empty.
        return setValConditionMap.keySet();
    }

    /**
     * @param fieldKey 字段名称
     * @return 规则Json的解析结果
     */
    public FilterCondition getFilterCondition(String fieldKey) {
        // Returns null for dimensions whose JSON was empty, since prepare skips them.
        return filterConditionMap.get(fieldKey);
    }

    /**
     * @param fieldName 字段名称
     * @return 字段关系
     */
    public DataSyncTransfer getDataSyncTransfer(String fieldName) {
        // Keyed by the full dotted filter field name, such as "customer.name", not by dimension
        // number.
        return dataSyncTransferMap.get(fieldName);
    }

    /**
     * @param fieldKey 字段名称
     * @return 规则对应的脚本
     */
    public String getFormulaStr(String fieldKey) {
        return scriptMap.get(fieldKey);
    }

    /**
     * @return 是否配置了取值规则
     */
    public boolean isConfig() {
        // An entry counts as configured even if its JSON is empty.
        return !setValConditionMap.isEmpty();
    }

    public void prepare(RowMeta rowMeta) {
        // A non-null map marks prepare as done; the three maps are filled together below.
        if (this.filterConditionMap != null) {
            return;
        }

        filterConditionMap = new LinkedHashMap<>(this.setValConditionMap.size());
        dataSyncTransferMap = new LinkedHashMap<>();
        scriptMap = new LinkedHashMap<>(this.setValConditionMap.size());
        // 字段规则遍历
        Set<Map.Entry<String, String>> entries = setValConditionMap.entrySet();
        for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String fieldKey = entry.getKey();

            // 规则JSON转换为FilterCondition集合
            String dimConditionJson = setValConditionMap.get(fieldKey);
            // Empty JSON gets no filter and no script entry.
            if (StringUtils.isEmpty(dimConditionJson)) {
                continue;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(dimConditionJson, FilterCondition.class);
            filterConditionMap.put(fieldKey, filterCondition);

            List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
            for (SimpleFilterRow filterRow : filterRows) {
                String fieldName = filterRow.getFieldName();

                // For "customer.name", the source field is "customer" and the referenced field is
                // "name". A transfer is made only when "customer" is a base-data property of the
                // source entity.
                int charIndex = fieldName.indexOf('.');
                if (charIndex > -1) {
                    String sourceFieldName = fieldName.substring(0, charIndex);

                    IDataEntityProperty property = dataEntityType.getAllFields().get(sourceFieldName);
                    if (property instanceof BasedataProp) {
                        String entityNumber = ((BasedataProp) property).getBaseEntityId();

                        String refField = fieldName.substring(charIndex + 1);

                        // 字段关系，一对一的转换
                        DataSyncTransfer transfer = new DataSyncTransfer(fieldName,
                                FAFDimensionHelper.getEntityFieldDataType(entityNumber, refField));
                        transfer.setTransferType("6");
                        transfer.setSourceFieldName(sourceFieldName);
                        // Stores where the source field sits in the RowMeta given to prepare, so
                        // that RowMeta must include the field.
                        transfer.setSourceFieldNameIndex(rowMeta.getFieldIndex(sourceFieldName));
                        transfer.setSourceRefField(refField);
                        transfer.setSourceRefFieldEntityname(entityNumber);

                        // When several dimensions filter on the same dotted field, the later
                        // dimension's transfer overwrites the earlier one.
                        dataSyncTransferMap.put(filterRow.getFieldName(), transfer);
                    }
                }
            }

            // The whole filter condition is turned into one formula against the source entity and
            // stored under the dimension key.
            CRCondition crCondition = new CRCondition();
            crCondition.setFilterCondition(filterCondition);
            String fullFormula = crCondition.buildFullFormula(dataEntityType);
            scriptMap.put(fieldKey, fullFormula);
        }
    }

}
