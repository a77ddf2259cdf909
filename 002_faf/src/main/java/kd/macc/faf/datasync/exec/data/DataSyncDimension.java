/*
 * Holds one dimension of a data-sync setup: it works out the algo DataType its values carry from
 * the stored dimension definition, and decides whether a candidate source can feed it. A candidate
 * can be an entity property, a flex field, a row describing an assistant type, or a base-entity
 * and assistant-type pair. Every match method relies on dataType plus getDimensiontype and
 * getSourceEntityname, which read the wrapped DynamicObject, so a dimension built without one
 * reports UNDEFINED. Once a source is chosen, the setters record the field, property, flex field
 * and default value. createSyncTransfer and the getQFilter overloads then read these back to build
 * the transfer and the query filters.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.DataSyncBusinessHelper;
import kd.macc.faf.enums.FAFDimensionDateTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.util.EntityUtils;

/**
 * 数据同步-维度
 */
public class DataSyncDimension extends DataSync {

    private static final long serialVersionUID = -8086423195496204545L;

    /**
     * 维度类型
     */
    private DataType dataType;
    /**
     * 维度字段匹配类型
     */
    private Set<DataType> matchDataTypes = new HashSet<>(1);

    /**
     * Date granularity, filled only for DATE dimensions built from a DynamicObject and passed on
     * unchanged by createSyncTransfer; it stays null in every other case.
     */
    private FAFDimensionDateTypeEnum dateTypeEnum;
    /**
     * 来源字段名
     */
    private String sourceNumber;
    /**
     * Entity property picked as the source; it decides getSourceRefFieldEntityname, the
     * type-property name in createSyncTransfer, and whether getQFilter(Set) builds date ranges at
     * all.
     */
    private IDataEntityProperty sourceProperty;
    /**
     * 引用数据字段的属性字段
     */
    private String sourceRefField;
    /**
     * Flex source field picked as the source; getFlexFieldJoinInfo dereferences it, so it must be
     * set before that call.
     */
    private FlexSourceField flexField;
    /**
     * 取值类型：1引用数据字段、6引用数据字段属性
     */
    private String selectType;
    /**
     * 默认值
     */
    private String defaultValue;
    /**
     * When true, every match method except the text shortcut in match(IDataEntityProperty) also
     * demands that the candidate's name equal this dimension's display name.
     */
    private boolean autoMatch = false;

    /**
     * matchDataTypes stays empty here, so the text-property shortcut in match(IDataEntityProperty)
     * never fires for dimensions built this way.
     */
    public DataSyncDimension(String number, DataType dataType) {
        super(number);
        this.dataType = dataType;
        this.sourceNumber = number;
        this.selectType = "1";// 选项序号，默认为1
    }

    /**
     * Putting StringType among the extra types lets any TextProp match regardless of dimension
     * type or auto-match name; with no varargs the set is empty.
     */
    public DataSyncDimension(String number, DataType dataType, DataType... dataTypes) {
        super(number);
        this.dataType = dataType;
        this.sourceNumber = number;
        this.selectType = "1";// 选项序号，默认为1
        matchDataTypes = new HashSet<>(Arrays.asList(dataTypes));
    }

    public DataSyncDimension(DynamicObject dynamic) {
        super(dynamic);
        // sourceNumber copies the inherited number field as it stands after super(dynamic) has
        // run.
        this.sourceNumber = number;
        this.selectType = "1";// 选项序号，默认为1
        initDimensionAlgoDataType(dynamic);
    }

    /**
     * Maps the stored dimension type to a DataType: DATABASE follows the source entity's primary
     * key (varchar gives StringType, anything else LongType), ASSISTANTDATA is LongType, OTHER and
     * DENUMS are StringType, DATE is DateType, and every other type, PERIOD included, falls to
     * StringType. For example, an entity whose key is a long id yields LongType, which later makes
     * getDefaultValue parse the default into a Long.
     */
    private void initDimensionAlgoDataType(DynamicObject dimension) {
        String dimensiontype = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            // The referenced record's primary key is the entity number; the cast means it must be
            // a String for the metadata lookup.
            Object dimensionsource = dimension.getDynamicObject("dimensionsource").getPkValue();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) dimensionsource);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if (primaryKey instanceof VarcharProp) {
                this.dataType = DataType.StringType;
            } else {
                this.dataType = DataType.LongType;
            }
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            this.dataType = DataType.LongType;
        } else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            this.dataType = DataType.StringType;
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            this.dataType = DataType.StringType;
        } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            // The granularity is read only on this branch, so non-DATE dimensions keep
            // dateTypeEnum null.
            this.dateTypeEnum =
                    FAFDimensionDateTypeEnum.getEnum(dimension.getString("datetype"));
            this.dataType = DataType.DateType;
        } else {
            this.dataType = DataType.StringType;// 默认为string类型
        }
    }

    /**
     * Null-safe entry point for the type switch used by all match methods; the stored string is
     * converted through getEnum.
     */
    public FAFDimensionTypeEnum getDimensiontype() {
        if (dynamic == null) {
            return FAFDimensionTypeEnum.UNDEFINED;
        }
        return FAFDimensionTypeEnum.getEnum(dynamic.getString("dimensiontype"));
    }

    /**
     * Gives the entity whose ids are the dimension's values; the null returned for OTHER, DATE,
     * DENUMS and UNDEFINED makes entity comparisons in the match methods fail and makes the
     * default value stay a plain string.
     */
    public String getSourceEntityname() {
        FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
        switch (dimensionTypeEnum) {
            case DATABASE:
                return dynamic.getString("dimensionsource_id");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            case PERIOD:
                return "pa_analysisperiod";
            case OTHER:
            case DATE:
            case DENUMS:
            case UNDEFINED:
            default:
                return null;
        }
    }

    /**
     * Unlike getDimensiontype this reads dynamic with no null guard, so it needs a dimension built
     * from a DynamicObject.
     */
    public Long getAssistanttype() {
        return dynamic.getLong("assistantsource_id");
    }

    public String getDisplayName() {
        return dynamic.getString("name");
    }

    /**
     * 过滤条件
     */
    public QFilter getQFilter() {
        String dimensiontype = getDynamic().getString("dimensiontype");
        // For DATABASE dimensions a configured group field with a group id wins; only without it
        // does an analysis-period source get the filter excluding adjustment periods.
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            String grouptype = getDynamic().getString("typefield");
            Object group_id = getDynamic().get("group_id");
            if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
                return new QFilter(grouptype, "=", group_id);
            }
            if ("pa_analysisperiod".equals(getDynamic().getString("dimensionsource_id"))) {
                return new QFilter("isadjust", "=", "0");
            }
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            // Assistant data rows are limited to the group equal to the configured assistant
            // type's primary key.
            DynamicObject assistant = getDynamic().getDynamicObject("assistantsource");
            return new QFilter("group", "=", assistant.getPkValue());
        }
        // Null means the dimension imposes no filter, which also covers DATABASE dimensions with
        // neither a group nor a period source.
        return null;
    }

    /**
     * 是否可用的属性
     */
    public boolean isUsable(IDataEntityProperty property) {
        // A property without a display name is rejected before its text is checked.
        LocaleString displayName = property.getDisplayName();
        if (displayName == null) {
            return false;
        }
        // Both the display name and the alias must be non-empty and must not begin with "##"; for
        // example an alias "##f" rejects the property even if its display name is fine.
        return !unUsable(displayName.toString()) && !unUsable(property.getAlias());
    }

    private boolean unUsable(String propertyName) {
        return StringUtils.isEmpty(propertyName) || propertyName.startsWith("##");
    }

    /**
     * 是否匹配实体property
     */
    public boolean match(IDataEntityProperty property) {
        // Checks run in a fixed order: usability, the text shortcut, the indicator rule for
        // BigDecimalType, the auto-match name test, the AnyType rule, then the per-type switch.
        // Moving the text shortcut after the name test would make text fields obey auto-match
        // names too.
        if (!isUsable(property)) {
            return false;
        }
        // 可匹配文本类型时，文本属性直接匹配
        if ((matchDataTypes.contains(DataType.StringType)) && (property instanceof TextProp)) {
            return true;
        }
        if (dataType == DataType.BigDecimalType) {// 指标类型只匹配数值属性
            return property instanceof DecimalProp;
        }
        // 自动绑定做如下判断
        if (autoMatch && !Objects.equals(getDisplayName(), property.getDisplayName().toString())) {
            return false;
        }
        // AnyType accepts base data, text, combo and date-time properties but not, for example,
        // decimals or booleans.
        if (dataType == DataType.AnyType) {
            return property instanceof BasedataProp || property instanceof TextProp
                    || property instanceof ComboProp || property instanceof DateTimeProp;
        }
        FAFDimensionTypeEnum dimensiontype = getDimensiontype();
        switch (dimensiontype) {
            case ASSISTANTDATA:
                if (property instanceof AssistantProp) {
                    // The type id is a string, so the configured Long is turned into text first;
                    // assistant type 1001 compares against "1001".
                    return Objects.equals(((AssistantProp) property).getAsstTypeId(), String.valueOf(getAssistanttype()));
                }
                // 非辅助资料属性时按基础资料继续判断
            case DATABASE:
            case PERIOD:
                // Item class properties match when any base entity listed by their type property
                // equals the source entity; without a type property the case breaks out and
                // returns false.
                if (property instanceof ItemClassProp) {
                    ItemClassTypeProp itemClassTypeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) property);
                    if (itemClassTypeProp != null) {
                        List<String> baseEntityIds = itemClassTypeProp.getBaseEntityIds();
                        return baseEntityIds.contains(getSourceEntityname());
                    }
                } else if (property instanceof BasedataProp) {
                    return Objects.equals(((BasedataProp) property).getBaseEntityId(), getSourceEntityname());
                }
                break;
            case DENUMS:
            case OTHER:
                // Enumerated and other dimensions take text-like values: text, combo or boolean
                // properties.
                return property instanceof TextProp || property instanceof ComboProp || property instanceof BooleanProp;
            case DATE:
                return property instanceof DateTimeProp;
            case UNDEFINED:
                break;
            default:
                break;
        }
        return false;
    }

    public boolean match(FlexSourceField flexField) {
        // Unlike the property overload there is no usability check and no text shortcut here.
        if (dataType == DataType.BigDecimalType) {// 指标类型不处理
            return false;
        }
        // 自动绑定做如下判断
        if (autoMatch && !Objects.equals(getDisplayName(), flexField.getName())) {
            return false;
        }
        if (dataType == DataType.AnyType) {
            // With AnyType any flex field whose value type is "1", "2" or "3" is accepted.
            return Objects.equals(flexField.getValuetype(), "1") || Objects.equals(flexField.getValuetype(), "2")
                    || Objects.equals(flexField.getValuetype(), "3");
        }
        FAFDimensionTypeEnum dimensiontype = getDimensiontype();
        switch (dimensiontype) {
            case DATABASE:
                String entityname = getSourceEntityname();
                // Value type "1" is paired with DATABASE and needs the flex field's value source
                // to equal the dimension's entity.
                return Objects.equals(flexField.getValuetype(), "1")
                        && Objects.equals(flexField.getValuesource(), entityname);
            case ASSISTANTDATA:
                // Value type "2" is paired with ASSISTANTDATA and needs the same assistant type
                // id.
                return Objects.equals(flexField.getValuetype(), "2")
                        && Objects.equals(flexField.getAssistanttype(), getAssistanttype());
            case DENUMS:
            case OTHER:
                return Objects.equals(flexField.getValuetype(), "3");
            case DATE:
                // Date dimensions never take their value from a flex field.
                return false;
            case PERIOD:
            case UNDEFINED:
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Matches a row by its datatype column with the same codes as the flex-field overload, reading
     * valuesource or assistanttype as needed; AnyType accepts every row and BigDecimalType none.
     */
    public boolean matchAIasstacttype(Row row) {
        if (dataType == DataType.BigDecimalType) {
            return false;
        }
        if (dataType == DataType.AnyType) {
            return true;
        }
        String datatype = row.getString("datatype");
        switch (datatype) {
            case "1":
                if (FAFDimensionTypeEnum.DATABASE.eq(getDimensiontype())
                        && Objects.equals(getSourceEntityname(), row.get("valuesource"))) {
                    return true;
                }
                break;
            case "2":
                if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(getDimensiontype())
                        && Objects.equals(getAssistanttype(), row.getLong("assistanttype"))) {
                    return true;
                }
                break;
            case "3":
            default:
                // Code "3" and any unlisted code accept only OTHER dimensions, so DENUMS
                // dimensions are not matched here although match(FlexSourceField) accepts them.
                if (FAFDimensionTypeEnum.OTHER.eq(getDimensiontype())) {
                    return true;
                }
        }
        return false;
    }

    /**
     * The assistant-data detail entity with a non-null type id matches only an ASSISTANTDATA
     * dimension of that type. Any other pair, including that entity with a null id, matches only a
     * DATABASE dimension whose source entity equals baseEntityId.
     */
    public boolean matchComassist(String baseEntityId, Long assistantTypeId) {
        if (dataType == DataType.BigDecimalType) {
            return false;
        }
        if (dataType == DataType.AnyType) {
            return true;
        }
        if ("bos_assistantdata_detail".equals(baseEntityId) && assistantTypeId != null) {
            return FAFDimensionTypeEnum.ASSISTANTDATA == getDimensiontype()
                    && Objects.equals(getAssistanttype(), assistantTypeId);
        } else {
            String entityname = getSourceEntityname();
            return FAFDimensionTypeEnum.DATABASE == getDimensiontype()
                    && Objects.equals(baseEntityId, entityname);
        }
    }

    /**
     * A value containing "-" means "field-attribute": "customer-name" gives sourceNumber
     * "customer", sourceRefField "name" and selectType "6". Parts after the second are ignored,
     * and "customer-" splits to one part, so sourceRefField keeps its earlier value. Without a "-"
     * the select type is left as it was.
     */
    public void setDimensionfield(String dimensionfield) {
        if (StringUtils.isEmpty(dimensionfield)) {
            // Empty or null input is stored unchanged and leaves selectType and sourceRefField
            // untouched.
            sourceNumber = dimensionfield;
            return;
        }
        if (dimensionfield.contains("-")) {// 取属性字段
            setSelectType("6");
            String[] split = dimensionfield.split("-");
            if (split.length > 0) {
                sourceNumber = split[0];
            }
            if (split.length > 1) {
                sourceRefField = split[1];
            }
        } else {
            sourceNumber = dimensionfield;
        }
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public IDataEntityProperty getSourceProperty() {
        return sourceProperty;
    }

    public void setSourceProperty(IDataEntityProperty sourceProperty) {
        this.sourceProperty = sourceProperty;
    }

    public FlexSourceField getFlexField() {
        return flexField;
    }

    public void setSourceFlexField(FlexSourceField flexField) {
        this.flexField = flexField;
    }

    /**
     * Builds a join from this dimension's source field to the flex field's form on the fixed right
     * field "hg", carrying the flex column and its data type.
     */
    public FAFJoinLinkInfo getFlexFieldJoinInfo() {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName(flexField.getFormNumber());
        link.setLeftField(this.getSourceNumber());
        link.setRightField("hg");
        link.addLinkField(flexField.getFlexfield(), flexField.getDataType());
        return link;
    }

    public String getSourceRefField() {
        return sourceRefField;
    }

    /**
     * Resolves the entity behind the referenced attribute in this order: an item class property
     * throws, a base data property gives its base entity, a flex field gives its value source, a
     * source number prefixed "dim_" is looked up by the remainder ("dim_abc" looks up "abc"), else
     * an empty string.
     */
    public String getSourceRefFieldEntityname() {
        if (getSourceProperty() instanceof ItemClassProp) {
            throw new KDBizException("not support source property is ItemClassProp.");
        } else if (getSourceProperty() instanceof BasedataProp) {
            return ((BasedataProp) getSourceProperty()).getBaseEntityId();
        }
        FlexSourceField flexField = getFlexField();
        if (flexField != null) {
            return flexField.getValuesource();
        }
        if (getSourceNumber() != null && getSourceNumber().startsWith("dim_")) {
            return DataSyncBusinessHelper.getAIasstacttypeBaseEntiyIdMap(getSourceNumber().substring("dim_".length()));
        }
        return "";
    }

    /**
     * 取值类型
     */
    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getDefaultValue() {
        // Null and empty defaults are returned unchanged.
        if (StringUtils.isEmpty(defaultValue)) {
            return defaultValue;
        }
        String sourceEntityname = getSourceEntityname();
        if (StringUtils.isNotEmpty(sourceEntityname)) {
            // Only entity-backed dimensions with LongType get a parsed Long, so "123" on such a
            // dimension becomes 123L; a non-numeric default throws NumberFormatException here.
            return dataType == DataType.LongType ? Long.valueOf(defaultValue) : defaultValue;
        } else {
            return defaultValue;
        }
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 默认值名称
     */
    public String getDefaultValueText() {
        // Resolves a readable label: the source entity record's name looked up by the typed
        // default as id, then for DENUMS the title of the enum entry whose value equals the
        // default, and otherwise the raw default.
        if (StringUtils.isEmpty(defaultValue)) {
            return null;
        }
        String sourceEntityname = getSourceEntityname();
        if (StringUtils.isNotEmpty(sourceEntityname)) {
            // 实体
            QFilter qFilter = new QFilter("id", "=", getDefaultValue());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(sourceEntityname, "name", qFilter.toArray());
            // When no record is found the lookup falls through to the enum check and finally to
            // the raw value.
            if (dynamicObject != null) {
                return dynamicObject.getString("name");
            }
        }
        FAFDimensionTypeEnum dimensiontype = getDimensiontype();
        if (dimensiontype == FAFDimensionTypeEnum.DENUMS) {
            return getDynamic().getDynamicObjectCollection("entryentityenums").stream()
                    .filter(entry -> defaultValue.equals(entry.getString("value"))).findFirst()
                    .map(dy -> dy.getString("title")).orElse(defaultValue);
        }
        return defaultValue;
    }

    public DataSyncTransfer createSyncTransfer() {
        DataSyncTransfer syncTransfer = new DataSyncTransfer(number, dataType);
        syncTransfer.setDateTypeEnum(dateTypeEnum);
        syncTransfer.setTransferType(getSelectType());
        // The default goes through getDefaultValue, so the transfer receives a Long for long-keyed
        // entity dimensions.
        syncTransfer.setValue(getDefaultValue());
        syncTransfer.setSourceFieldName(getSourceNumber());// 引用数据源
        if (this.getFlexField() != null)
            syncTransfer.setFlexfield(this.getFlexField().getFlexfield());
        IDataEntityProperty property = this.getSourceProperty();
        // For item class sources the transfer also stores the name of the property path to the
        // type field, which is needed to know which entity each value belongs to.
        if (property instanceof ItemClassProp) {
            ItemClassTypeProp itemClassTypeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) property);
            if (itemClassTypeProp != null) {
                EntityProppertyPath entityProppertyPath = new EntityProppertyPath(itemClassTypeProp);
                syncTransfer.setSourceFieldTypePropName(entityProppertyPath.getName());// 保存类型属性名称
            }
        }
        // The target entity is the dimension's source entity, null for non-entity dimensions.
        syncTransfer.setTargetFieldEntityname(this.getSourceEntityname());
        return syncTransfer;
    }

    /**
     * Turns a set of period ids into date ranges on the source field, only when that field is a
     * date-time property and the dimension's entity is bd_period or pa_analysisperiod. Two periods
     * A and B give (field >= A start and field <= A end) or the same for B. In every other case,
     * including an empty id set, the result is null.
     */
    public QFilter getQFilter(Set<Long> periodIdSet) {
        QFilter periodFilter = null;
        String dimensionEntityname = this.getSourceEntityname();
        String sourceField = this.getSourceNumber();
        if (this.getSourceProperty() instanceof DateTimeProp) {
            List<QFilter> periodQFilters = new ArrayList(periodIdSet.size());
            QFilter periodQFilter;
            Iterator qFilterIterator;
            // The two period entities name their start column differently: begindate here,
            // startdate for analysis periods.
            if ("bd_period".equals(dimensionEntityname)) {
                Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id, begindate, enddate",
                        new QFilter[]{new QFilter("id", "in", periodIdSet)});
                Iterator periodIterator = periodMap.values().iterator();

                while (periodIterator.hasNext()) {
                    DynamicObject dyn = (DynamicObject) periodIterator.next();
                    periodQFilter = (new QFilter(sourceField, ">=", dyn.get("begindate"))).and(sourceField, "<=", dyn.get("enddate"));
                    periodQFilters.add(periodQFilter);
                }

                qFilterIterator = periodQFilters.iterator();

                while (qFilterIterator.hasNext()) {
                    QFilter filter = (QFilter) qFilterIterator.next();
                    // The first range becomes the base filter and each later range is OR-ed onto
                    // it.
                    if (periodFilter == null) {
                        periodFilter = filter;
                    } else {
                        periodFilter.or(filter);
                    }
                }
            } else if ("pa_analysisperiod".equals(dimensionEntityname)) {
                Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("pa_analysisperiod", "id, startdate, enddate",
                        new QFilter[]{new QFilter("id", "in", periodIdSet)});
                Iterator periodIterator = periodMap.values().iterator();

                while (periodIterator.hasNext()) {
                    DynamicObject dyn = (DynamicObject) periodIterator.next();
                    periodQFilter = (new QFilter(sourceField, ">=", dyn.get("startdate"))).and(sourceField, "<=", dyn.get("enddate"));
                    periodQFilters.add(periodQFilter);
                }

                qFilterIterator = periodQFilters.iterator();

                while (qFilterIterator.hasNext()) {
                    QFilter filter = (QFilter) qFilterIterator.next();
                    if (periodFilter == null) {
                        periodFilter = filter;
                    } else {
                        periodFilter.or(filter);
                    }
                }
            }
        }
        return periodFilter;
    }

    public boolean isAutoMatch() {
        return autoMatch;
    }

    public void setAutoMatch(boolean autoMatch) {
        this.autoMatch = autoMatch;
    }

    /**
     * Dimensions whose system source is "2" or "3" count as imported by auto-binding; without a
     * DynamicObject the answer is false.
     */
    public boolean isImportByAutoBind() {
        if (this.dynamic != null) {
            String systemsource = dynamic.getString("systemsource");
            return Arrays.asList(new String[]{"2", "3"}).contains(systemsource);
        }
        return false;
    }

    /**
     * Prints only the source number, select type, default value and number; the data type and the
     * chosen property are not included.
     */
    @Override
    public String toString() {
        return "{" + "sourceNumber='" + sourceNumber + '\'' + ", selectType='" + selectType + '\''
                + ", defaultValue='" + defaultValue + '\'' + ", number='" + number + '\'' + '}';
    }
}
