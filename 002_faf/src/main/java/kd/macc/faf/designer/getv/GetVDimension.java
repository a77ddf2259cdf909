/*
 * Wraps a dimension, either a pa_dimension record or a bare algo DataType. It uses that dimension
 * to decide which entity properties may feed it, and to build the algo Field and report column
 * that carry its values. Record-backed instances read their data type, number, name, dimension
 * type and base entity from a lazily built Dimension. Without a held dynamic object, number and
 * name fall back to the DataType's name and the dimension type is UNDEFINED. match checks the
 * optional extra-match and not-match code sets, which callers set beforehand, before the
 * type-based rules.
 */
package kd.macc.faf.designer.getv;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 取数-维度
 */
public class GetVDimension extends BusinessDynamic {

    private static final long serialVersionUID = 7352504043385551316L;

    /**
     * Fixed at construction: taken from the Dimension for a record, or the given DataType
     * otherwise; AnyType makes match accept every property that passes the code-set checks.
     */
    private final DataType dataType;

    /**
     * Optional codes that make match reject a property before the type rules run; null means no
     * rejection by code.
     */
    private Set<Integer> notMatchDataType;

    /**
     * Optional codes that make match accept a property outright, checked first of all; null means
     * none.
     */
    private Set<Integer> extMatchDataType;

    /**
     * Built on first use by getDimension and reused afterwards.
     */
    private Dimension dimension;

    protected GetVDimension(DynamicObject dynamic) {
        super(dynamic);
        // The data type is read from the dimension record, so this constructor expects a non-null
        // record.
        this.dataType = getDimension().getDataType();
    }

    private GetVDimension(DataType dataType) {
        super(dataType.getName());
        this.dataType = dataType;
    }

    public static GetVDimension create(Object obj) {
        if (obj instanceof DynamicObject) {
            return new GetVDimension((DynamicObject) obj);
        } else if (obj instanceof DataType) {
            return new GetVDimension((DataType) obj);
        }
        // Any value that is neither a record nor a DataType is taken as a primary key, and the
        // loaded record goes through the record constructor.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(obj, "pa_dimension");
        return new GetVDimension(dimension);
    }

    public Dimension getDimension() {
        // The Dimension is created at most once, and only when a dynamic object is held; otherwise
        // null is returned on every call.
        if (this.dimension == null && this.dynamic != null) {
            this.dimension = Dimension.create(this.getDynamic());
        }
        return this.dimension;
    }

    @Override
    public String getNumber() {
        // With no Dimension, the DataType's getName value serves as both number and name.
        return getDimension() == null ? this.dataType.getName() : getDimension().getNumber();
    }

    @Override
    public String getName() {
        return getDimension() == null ? this.dataType.getName() : getDimension().getName();
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        // Without a record there is no type to read, so UNDEFINED is reported, which sends match
        // to its data-type rules and createReportColumn to a text column.
        if (this.dynamic == null) {
            return FAFDimensionTypeEnum.UNDEFINED;
        }
        return getDimension().getDimensiontype();
    }

    /**
     * 维度来源{职员、物料、账户}等
     *
     * @return baseEntityNumber
     */
    public String getTargetEntityname() {
        // Dereferences getDimension without a null check, so it needs a record-backed instance.
        return getDimension().getBaseEntityNumber();
    }

    public DataType getDataType() {
        return this.dataType;
    }

    /**
     * Decides in stages: an extra-match code paired with its property class returns true, then a
     * not-match code paired with its class returns false, then AnyType accepts, and finally the
     * dimension type picks the rule; e.g. extra codes {3} with a LongProp give true before any
     * type rule is consulted.
     */
    public boolean match(IDataEntityProperty property) {
        Set<Integer> extMatchDataType = getExtMatchDataType();
        if (extMatchDataType != null) {
            for (Integer datatype : extMatchDataType) {
                if (6 == datatype && property instanceof DateTimeProp) {
                    return true;
                }
                if (3 == datatype) {
                    if (property instanceof BigIntProp || property instanceof LongProp) {
                        return true;
                    }
                }

                if (1 == datatype) {
                    if (property instanceof TextProp || property instanceof VarcharProp) {
                        return true;
                    }
                }
            }
        }

        Set<Integer> notMatchDataType = getNotMatchDataType();
        if (notMatchDataType != null) {
            for (Integer notDataType : notMatchDataType) {
                // Codes 5 and 200 both reject DecimalProp and 6 rejects DateTimeProp; other codes
                // in the set are ignored here.
                if (6 == notDataType && property instanceof DateTimeProp) {
                    return false;
                }
                if (5 == notDataType && property instanceof DecimalProp) {
                    return false;
                }
                if (200 == notDataType && property instanceof DecimalProp) {
                    return false;
                }
            }
        }

        // AnyType is checked after both code sets, so a not-match code can still reject a property
        // for an AnyType dimension.
        if (dataType == DataType.AnyType) {
            return true;
        }

        FAFDimensionTypeEnum dimensiontype = getDimensiontype();
        switch (dimensiontype) {
            // An assistant property matches only when its assistant type id equals the dimension's
            // assistant type as a string; any other property continues into the PERIOD and
            // DATABASE checks below, since there is no break.
            case ASSISTANTDATA:
                if (property instanceof AssistantProp) {
                    return Objects.equals(((AssistantProp) property).getAsstTypeId(),
                                          String.valueOf(getDimension().getAssistanttype()));
                }
            case PERIOD:
            case DATABASE:
                // Item class properties are excluded before the BasedataProp test; a basedata
                // property matches only when its base entity id equals getTargetEntityname.
                if (property instanceof ItemClassProp) {
                    return false;
                }
                if (property instanceof BasedataProp) {
                    return Objects.equals(((BasedataProp) property).getBaseEntityId(), getTargetEntityname());
                }
                break;
            case OTHER:
            case DENUMS:
                return property instanceof TextProp || property instanceof ComboProp;
            case DATE:
                return property instanceof DateTimeProp;
            case UNDEFINED:
                // With no dimension type the data type decides: decimal, string and date types
                // each accept one property class, and any other type ends in false.
                if (dataType == DataType.BigDecimalType) {
                    return property instanceof DecimalProp;
                }
                if (dataType == DataType.StringType) {
                    return property instanceof TextProp;
                }
                if (dataType == DataType.DateType) {
                    return property instanceof DateTimeProp;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Usable only when a display name exists and both it and the alias are non-empty and do not
     * start with "##"; e.g. alias "##x" makes the property unusable.
     */
    public boolean isUsable(IDataEntityProperty property) {
        LocaleString displayName = property.getDisplayName();
        if (displayName == null) {
            return false;
        }
        return !unUsable(displayName.toString()) && !unUsable(property.getAlias());
    }

    private boolean unUsable(String propertyName) {
        return StringUtils.isEmpty(propertyName) || propertyName.startsWith("##");
    }

    public Field createField() {
        return new Field(getNumber(), getDataType());
    }

    public AbstractReportColumn createReportColumn() {
        // ASSISTANTDATA, PERIOD and DATABASE become basedata columns bound to the target entity,
        // DENUMS a combo column, DATE a datetime column, and every other type, UNDEFINED included,
        // a text column.
        FAFDimensionTypeEnum dimensiontype = getDimensiontype();
        switch (dimensiontype) {
            case ASSISTANTDATA:
            case PERIOD:
            case DATABASE:
                ReportColumn reportColumn = createReportColumn(getNumber(), "basedata", getName());
                reportColumn.setEntityId(getTargetEntityname());
                return reportColumn;
            case DENUMS:
                // Reads the enum entries straight from the held record, so this branch needs a
                // record-backed instance; each entry's value and title become one ValueMapItem.
                DynamicObjectCollection entryentityenums = dynamic.getDynamicObjectCollection("entryentityenums");
                List<ValueMapItem> comboItems = entryentityenums.stream()
                    .map(dy -> new ValueMapItem(null, dy.getString("value"),
                        new LocaleString(dy.getString("title")))).collect(Collectors.toList());
                return createComboReportColumn(getNumber(), getName(), comboItems);
            case DATE:
                return createReportColumn(getNumber(), "datetime", getName());
            default:
                return createReportColumn(getNumber(), "text", getName());
        }
    }

    private AbstractReportColumn createComboReportColumn(String fieldKey, String caption,
                                                         List<ValueMapItem> comboItems) {
        ComboReportColumn reportColumn = new ComboReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setFieldType("combofield");

        // An empty item list leaves the column's combo items unset instead of setting an empty
        // list.
        if (!CollectionUtils.isEmpty(comboItems)) {
            reportColumn.setComboItems(comboItems);
        }

        return reportColumn;
    }

    private ReportColumn createReportColumn(String fieldKey, String fieldType, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setFieldType(fieldType);
        // For "datetime" the column built so far is discarded and a DateTimeReportColumn is
        // returned instead.
        if ("checkbox".equals(fieldType)) {
            reportColumn.setCheckBoxReportShowStyle(1);
        } else if ("datetime".equals(fieldType)) {
            return createDateTimeReportColumn(fieldKey, caption);
        }

        return reportColumn;
    }

    private ReportColumn createDateTimeReportColumn(String fieldKey, String caption) {
        DateTimeReportColumn reportColumn = new DateTimeReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        // The column is typed "date" and formatted with a mask that keeps hours, minutes and
        // seconds.
        reportColumn.setFieldType("date");
        reportColumn.setNeedFormat(true);
        reportColumn.setMask("yyyy-MM-dd HH:mm:ss");

        return reportColumn;
    }

    public Set<Integer> getNotMatchDataType() {
        return this.notMatchDataType;
    }

    /**
     * Must be set before match is called to take effect; the set is stored as given.
     */
    public void setNotMatchDataType(Set<Integer> notMatchDataType) {
        this.notMatchDataType = notMatchDataType;
    }

    public Set<Integer> getExtMatchDataType() {
        return this.extMatchDataType;
    }

    /**
     * Must be set before match is called to take effect; the set is stored as given.
     */
    public void setExtMatchDataType(Set<Integer> extMatchDataType) {
        this.extMatchDataType = extMatchDataType;
    }
}
