/*
 * Wraps a data source record bound to a form entity and derives what a sync needs from that
 * entity's metadata: the saved filter condition as QFilters, field types, and flex properties.
 * Flex handling runs in three steps. getFlexFieldSourceMap indexes the entity's flex fields by
 * path key, getFlexField matches a dimension field name against those keys, and getFlexPropertyMap
 * loads the property rows of the matched flex type from bos_flex_property. The entity type, the
 * flex map and the comassist map are cached on the instance after first use.
 */
package kd.macc.faf.datasource.dynamic;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;

public class EntityDataSource extends DataSource {

    private static final long serialVersionUID = 1L;
    /**
     * Filled once by getComassist from the first dimension record passed in; later calls ignore
     * their argument and return this map.
     */
    private Map<String, DynamicObject> comassistMap;

    private MainEntityType entityType;

    /**
     * Maps a flex path key to its flex property; built once by getFlexFieldSourceMap.
     */
    private Map<String, FlexProp> flexMap;

    public EntityDataSource(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /*--------------------------- 数据源表配置的过滤条件 ------------------------------------*/

    @Override
    public List<QFilter> getQFilters() {
        ArrayList<QFilter> list = new ArrayList<>();
        // With no saved condition the result is an empty list, not an empty filter.
        String conditionJson = this.getDynamic().getString("entityfilter_tag");
        if (StringUtils.isEmpty(conditionJson)) {
            return list;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        // The condition is bound to the entity's metadata so that field names in the JSON resolve;
        // the QFilter built from it is dropped when it is null.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.buildFilter(false);
        QFilter qFilter = filterBuilder.getQFilter();
        if (qFilter != null) {
            list.add(qFilter);
        }
        return list;
    }

    @Override
    public String getEntityNumber() {
        return this.getDynamic().getString("entity_number_id");
    }

    /*--------------------------- 实体数据类型 ------------------------------------*/
    public MainEntityType getMainEntityType() {
        String entityNumber = this.getEntityNumber();
        // Cached only once it is loaded; a blank entity number gives null and is checked again on
        // every call.
        if (entityType == null && StringUtils.isNotEmpty(entityNumber)) {
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return this.entityType;
    }

    public IDataEntityProperty getFieldType(String sourceNumber) {
        if (sourceNumber != null) {
            // Only the last dotted segment is looked up, so "entry.field" and "field" both resolve
            // to field in the entity's field map; unknown names give null.
            String[] split = sourceNumber.split("\\.");
            MainEntityType mainEntityType = this.getMainEntityType();
            if (mainEntityType != null && split.length > 0) {
                return mainEntityType.getAllFields().get(split[split.length - 1]);
            }
        }
        return null;
    }

    public Map<String, FlexProp> getFlexFieldSourceMap() {
        if (this.flexMap == null) {
            // The map is created before the entity check, so a blank entity number caches an empty
            // map for the life of the instance.
            this.flexMap = new HashMap<>();
            String entityNumber = this.getEntityNumber();
            if (StringUtils.isNotEmpty(entityNumber)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Collection<IDataEntityProperty> properties = dataEntityType.getAllFields().values();
                for (IDataEntityProperty property : properties) {
                    if (property instanceof FlexProp) {
                        FlexProp prop = (FlexProp) property;
                        // Keyed by the key part of the pair that FAFUtils.getPathPropertyName
                        // returns; when two flex fields share a key, the last one is kept.
                        AbstractMap.SimpleEntry<String, String> path = FAFUtils.getPathPropertyName(property);
                        this.flexMap.put(path.getKey(), prop);
                    }
                }
            }
        }
        return this.flexMap;
    }

    public Map<String, FlexSourceField> getFlexPropertyMap(FlexProp flexProp) {
        Map<String, FlexSourceField> map = new HashMap<>();
        // Each call queries the database, and the results are not cached.
        long flexid = flexProp.getFlexTypeId();
        DataSet dataSet = ORM.create().queryDataSet(
                "faf.datasource.flex_property",
                "bos_flex_property",
                "flexid,number,name,flexfield,valuetype,valuesource,assistanttype,manuallydatatype",
                new QFilter("flexid", "=", flexid).toArray());
        // try-with-resources on the existing variable closes the DataSet even if reading a row
        // fails.
        try (dataSet) {
            for (Row row : dataSet) {
                FlexSourceField field = new FlexSourceField(flexProp);
                field.setNumber(row.getString("number"));
                field.setName(row.getString("name"));
                field.setFlexfield(row.getString("flexfield"));
                field.setValuetype(row.getString("valuetype"));
                field.setValuesource(row.getString("valuesource"));
                field.setAssistanttype(row.getLong("assistanttype"));
                field.setDatatype(row.getString("manuallydatatype"));
                // Keyed by flexfield, the value that getFlexField looks up; when rows repeat a
                // flexfield, the last row is kept.
                map.put(field.getFlexfield(), field);
            }
        }
        return map;
    }

    /**
     * 计算来源字段中的辅助属性的类型 (辅助核算，自定义核算)
     */
    public Map<String, FlexSourceField> getFlexField(String dimensionfield) {
        if (StringUtils.isEmpty(dimensionfield)) {
            return Collections.emptyMap();
        }

        Map<String, FlexSourceField> map = new HashMap<>(1);
        //加载所有的附属属性
        Map<String, FlexProp> flexMap = this.getFlexFieldSourceMap();

        Set<Map.Entry<String,FlexProp>> entries = flexMap.entrySet();
        for (Map.Entry<String, FlexProp> entry : entries) {
            //附属属性字段key
            String flexKey = entry.getKey();
            // A dimension field matches when it starts with flexKey + "_f", and the text after
            // flexKey and one more character becomes the lookup key: flexKey ab with field ab_f12
            // gives substring(3), which is f12.
            String flexField = flexKey+"_f";
            if(dimensionfield.startsWith(flexField)){
                String fieldKey = dimensionfield.substring(flexKey.length()+1);
                FlexProp flexProp = flexMap.get(flexKey);
                // Property rows are loaded for each matching flex key, and a lookup key with no
                // row adds nothing; the result is keyed by flexKey, so it holds at most one entry
                // per flex field.
                Map<String, FlexSourceField> flexPropertyMap = this.getFlexPropertyMap(flexProp);
                FlexSourceField field = flexPropertyMap.get(fieldKey);
                if(field != null){
                    map.put(flexKey, field);
                }
            }
        }
        return map;
    }

    //统一核算来源财务维度字段处理(核算维度)
    public Map<String, DynamicObject> getComassist(DynamicObject dimensionDyn) {
        if (this.comassistMap == null) {
            this.comassistMap = new LinkedHashMap<>();
            try {
                // Only a dimension whose typefield is accounttable yields entries; any other type
                // leaves the map empty, and that empty map is still cached.
                if (Objects.equals("accounttable", dimensionDyn.getString("typefield"))) {
                    DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(dimensionDyn.get("group_id"), "bd_accounttable");
                    DynamicObjectCollection collection = accountDyn.getDynamicObjectCollection("comassistentry"); // 统一核算
                    if (!collection.isEmpty()) {
                        // The first two rows of the account table's comassistentry become
                        // comassist1 and comassist2, in that order; further rows are ignored.
                        this.comassistMap.put("comassist1", collection.get(0));
                    }
                    if (collection.size() > 1) {
                        this.comassistMap.put("comassist2", collection.get(1));
                    }
                }
            } catch (Exception ex) {
                // Any failure while loading is logged at info level, and whatever was put before
                // it stays cached for later calls.
                logger.info("parse comassist dimension erro.", ex);
            }
        }
        return this.comassistMap;
    }
}
