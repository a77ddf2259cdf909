/*
 * Wraps one pa_dimension record and derives what is needed to read the dimension's member values:
 * the entity that stores them, its code and name properties, a filter on source rows, and a value
 * data type with a placeholder default. Most derivations start from getDimensiontype.
 * getBaseEntityNumber maps that type to an entity number, which then drives getBaseDataEntityType,
 * the property getters and getPeriodType. The resolved entity type and the data type are kept in
 * instance fields, so a later call can return a value computed earlier.
 */
package kd.macc.faf.bservice.system;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.enums.IndexModelPeriodType;

public class Dimension extends BusinessDynamic {
    public static final String entityName = "pa_dimension";
    private static final long serialVersionUID = 6826264921217250043L;
    private IDataEntityType dataEntityType;
    private DataType dataType;

    private Dimension(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Loads or adapts the given object as a pa_dimension record through the factory. The
     * constructor is private, so this is how instances are obtained.
     */
    public static Dimension create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, Dimension.entityName);
        return new Dimension(dynamic);
    }

    /**
     * Maps each dimensionentryentity row from field number to display name, and a repeated field
     * number keeps its last row's name. No rows give an empty map; otherwise the result is a
     * HashMap, whose iteration order does not follow the rows.
     */
    public Map<String, String> getAvailableFields() {
        DynamicObjectCollection dynamicObjects = getDynamic().getDynamicObjectCollection("dimensionentryentity");
        Map<String, String> map = new LinkedHashMap<>(dynamicObjects.size());
        if (!dynamicObjects.isEmpty()) {
            map = new HashMap<>(dynamicObjects.size());
            for (DynamicObject dynObject : dynamicObjects) {
                map.put(dynObject.getString("fieldnumber"), dynObject.getString("fieldname"));
            }
        }
        return map;
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        return FAFDimensionTypeEnum.getEnum(this.getDynamic().getString("dimensiontype"));
    }

    /**
     * 维度基础资料实体
     */
    public String getBaseEntityNumber() {
        FAFDimensionTypeEnum dimensionTypeEnum = this.getDimensiontype();
        switch (dimensionTypeEnum) {
            case DATABASE: // 基础资料
                return this.getDynamic().getString("dimensionsource_id");
            case ASSISTANTDATA: // 辅助资料
                return "bos_assistantdata_detail";
            case PERIOD: // 期间
                return "pa_analysisperiod";
            case DATE: // 日期
                // Date dimensions have no backing entity. The empty string fails the isNotBlank
                // test in getBaseDataEntityType, just like null does.
                return "";
            default:
                return null;
        }
    }

    /**
     * 获取维度实体类型信息
     */
    public IDataEntityType getBaseDataEntityType() {
        String baseEntityNumber = getBaseEntityNumber();
        // A blank number skips the lookup and leaves the field unchanged, which is null on a fresh
        // instance.
        if (StringUtils.isNotBlank(baseEntityNumber)) {
            this.dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityNumber);
        }
        return this.dataEntityType;
    }

    /**
     * 维度基础资料编码属性
     */
    public String getNumberProperty() {
        IDataEntityType dataEntityType = this.getBaseDataEntityType();
        // Basedata entities give their code property and bill entities their bill number field.
        // Any other type, or null, yields an empty string.
        if (dataEntityType instanceof BasedataEntityType) {
            return ((BasedataEntityType) dataEntityType).getNumberProperty();
        } else if (dataEntityType instanceof BillEntityType) {
            return ((BillEntityType) dataEntityType).getBillNo();
        }
        return "";
    }

    /**
     * 维度基础资料名称属性
     */
    public String getNameProperty() {
        IDataEntityType dataEntityType = this.getBaseDataEntityType();
        // Only basedata entities supply a name property; bills and every other type give an empty
        // string.
        if (dataEntityType instanceof BasedataEntityType) {
            return ((BasedataEntityType) dataEntityType).getNameProperty();
        }
        return "";
    }

    /**
     * Only the name property is ever added, so each joined side holds at most one item. For
     * example, a name property "name" listed in the available fields with display "Name" gives
     * ("name", "Name"). If that property is absent from the fields, the result is ("", "").
     */
    public AbstractMap.SimpleEntry<String, String> getDefaultField() {
        List<String> numberlist = new ArrayList<>(1);
        List<String> namelist = new ArrayList<>(1);

        Map<String, String> availableFields = this.getAvailableFields();

        // 名称字段
        String nameProperty = this.getNameProperty();
        if (StringUtils.isNotBlank(nameProperty)) {
            String namePropertyDisplay = availableFields.get(nameProperty);
            if (StringUtils.isNotBlank(namePropertyDisplay)) {
                numberlist.add(nameProperty);
                namelist.add(namePropertyDisplay);
            }
        }else {
            return new AbstractMap.SimpleEntry<>("", "");
        }

        String number = String.join(",", numberlist);
        String name = String.join(",", namelist);
        return new AbstractMap.SimpleEntry<>(number, name);
    }

    public boolean isDate(){
        return FAFDimensionTypeEnum.DATE.eq(this.getDimensiontype());
    }

    /**
     * 期间维度取值类型
     */
    public IndexModelPeriodType getPeriodType() {
        // Uses the base entity number as the lookup code for the period value type.
        return IndexModelPeriodType.getEnum(getBaseEntityNumber());
    }

    /**
     * 辅助资料取值类型
     */
    public Long getAssistanttype() {
        return this.getDynamic().getLong("assistantsource_id");
    }

    public Object getGroupID() {
        return getDynamic().get("group_id");
    }


    /*
     * 获取维度源空间过滤条件
     */
    public QFilter getOriginQFilter(boolean notContainsAdjust) {
        FAFDimensionTypeEnum dimensiontype = this.getDimensiontype();
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            String grouptype = getDynamic().getString("typefield");
            if (StringUtils.isNotEmpty(grouptype) && getGroupID() != null) {
                QFilter qFilter = new QFilter(grouptype, QCP.equals, getGroupID());
                if (notContainsAdjust && "bd_period".equals(this.getBaseEntityNumber())) {
                    // 剔除调整期
                    qFilter = qFilter.and("isadjustperiod", QCP.equals, "0");
                }
                return qFilter;
            } else if (notContainsAdjust && "pa_analysisperiod".equals(this.getBaseEntityNumber())) {
                return new QFilter("isadjust", QCP.equals, "0");
            }

        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            DynamicObject assistant = getDynamic().getDynamicObject("assistantsource");
            return new QFilter("group", QCP.equals, assistant.getPkValue());
        }
        return null;
    }

    /**
     * Derived once from the record through DataSyncDimension, then reused on every later call.
     */
    public DataType getDataType() {
        if (this.dataType == null) {
            DataSyncDimension syncDimension = new DataSyncDimension(this.getDynamic());
            this.dataType = syncDimension.getDataType();
        }
        return this.dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BusinessDynamic dataSync = (BusinessDynamic) o;
        return Objects.equals(this.getPkValue(), dataSync.getPkValue());
    }

    /**
     * Strings get the char literal ' ', boxed to a Character rather than a String. Longs get 0L,
     * and every other type gets null.
     */
    public Object getFieldDefaultValue() {
        DataType type = this.getDataType();
        if (DataType.StringType.equals(type)) {
            return ' ';
        } else if (DataType.LongType.equals(type)) {
            return 0L;
        }
        return null;
    }
}
