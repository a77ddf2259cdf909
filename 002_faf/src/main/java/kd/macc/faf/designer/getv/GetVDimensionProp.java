/*
 * Turns a dimension entry of a designer record into metadata for a form field. The entry's
 * dimension reference is resolved against the pa_dimension cache on each access. In createField,
 * the dimension's type selects an assistant, basedata, combo, text or datetime field, keyed by the
 * dimension number, named with an f-prefixed field name and captioned with the localized name.
 * Assistant and basedata fields also get a reference to the base entity's name property. The
 * entry's necessity code marks the field mandatory and tells organisation and period dimensions
 * apart.
 */
package kd.macc.faf.designer.getv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaUtil;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

public class GetVDimensionProp extends BusinessDynamic implements ColumnProp {

    private static final long serialVersionUID = 1302235121505312720L;

    /**
     * Built by createField on its first call; later calls return the same instance.
     */
    private Field<?> field;

    private GetVDimensionProp(DynamicObject dynamic) {
        super(dynamic);
        // The number is copied from the referenced dimension, so the entry must reference one at
        // construction.
        this.setNumber(getDimension().getString("number"));
    }

    public static GetVDimensionProp create(DynamicObject dynamicObject) {
        return new GetVDimensionProp(dynamicObject);
    }

    public DynamicObject getDimension() {
        // Each call goes through the cache again instead of keeping the record, so every getter
        // below performs its own lookup.
        Object pkValue = this.getDynamic().getDynamicObject("dimension").getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_dimension");
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        if (getDimension() == null) {
            // Returns null when the dimension cannot be loaded; getBaseEntityNumber switches on
            // the result and so relies on a non-null type.
            return null;
        }
        return FAFDimensionTypeEnum.getEnum(getDimension().getString("dimensiontype"));
    }

    public String getBaseEntityNumber() {
        FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
        String baseEntityNumber;
        // DATABASE dimensions name their own source entity, assistant and period dimensions map to
        // fixed entity numbers, and other types have no base entity.
        switch (dimensionTypeEnum) {
            case DATABASE:
                baseEntityNumber = getDimension().getString("dimensionsource_id");
                break;
            case ASSISTANTDATA:
                baseEntityNumber = "bos_assistantdata_detail";
                break;
            case PERIOD:
                baseEntityNumber = "pa_analysisperiod";
                break;
            default:
                baseEntityNumber = null;
                break;
        }
        return baseEntityNumber;
    }

    public Long getAssistanttype() {
        return getDimension().getLong("assistantsource_id");
    }

    private List<ComboItem> getComboItemList() {
        DynamicObjectCollection collection = getDimension().getDynamicObjectCollection("entryentityenums");
        // The loop index is passed as the first ComboItem argument, so items follow entry order;
        // e.g. the third entry gets 2.
        List<ComboItem> comboItems = new ArrayList<>(collection.size());

        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamic = (DynamicObject) collection.get(i);
            comboItems.add(new ComboItem(i, new LocaleString(dynamic.getString("title")), dynamic.getString("value")));
        }
        return comboItems;
    }

    @Override
    public String getKey() {
        return getDimension().getString("number");
    }

    @Override
    public String getFieldName() {
        // E.g. key abc gives field name fabc.
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString(getDimension().getLocaleString("name"));
    }

    @Override
    public Field<?> createField() {
        // The field type is chosen once by dimension type; a type with no branch throws
        // KDBizException.
        if (this.field == null) {
            FAFDimensionTypeEnum dimensiontype = getDimensiontype();
            AssistantField field;
            if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)) {
                field = new AssistantField();
                field.setKey(getKey());
                field.setFieldName(getFieldName());
                field.setDisplayProp("name");
                field.setName(getDisplayName());
                field.setAsstTypeId(String.valueOf(getAssistanttype()));
                field.getRefProps().addAll(getRefProps());

                this.field = field;
            } else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                BasedataField basedataField = new BasedataField();
                basedataField.setKey(getKey());
                basedataField.setFieldName(getFieldName());
                basedataField.setName(getDisplayName());
                basedataField.setDisplayProp("name");
                // The base entity number is turned into a metadata id through MetadataDao before
                // being set.
                basedataField.setBaseEntityId(
                    MetadataDao.getIdByNumber(getBaseEntityNumber(), MetaCategory.Entity));
                basedataField.getRefProps().addAll(getRefProps());
                this.field = basedataField;
            } else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {
                ComboField comboField = new ComboField();
                comboField.setKey(getKey());
                comboField.setFieldName(getFieldName());
                comboField.setName(getDisplayName());
                comboField.setItems(getComboItemList());
                this.field = comboField;
            } else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {
                TextField textField = new TextField();
                textField.setKey(getKey());
                textField.setFieldName(getFieldName());
                textField.setName(getDisplayName());
                // Free-text dimensions are limited to 255 characters.
                textField.setMaxLength(255);
                this.field = textField;
            } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                DateTimeField dateTimeField = new DateTimeField();
                dateTimeField.setKey(getKey());
                dateTimeField.setFieldName(getFieldName());
                dateTimeField.setName(getDisplayName());
                // Date fields are made mandatory whatever the necessity code says.
                dateTimeField.setMustInput(true);
                this.field = dateTimeField;
            } else {
                throw new KDBizException("not support this type dimension.");
            }
        }

        // Runs on every call, cached or not: any code that getEnum recognises makes the field
        // mandatory, while a null result leaves the flag as built.
        if (DimensionNecessityEnum.getEnum(getDynamic().getString("necessitydim")) != null) {
            this.field.setMustInput(true);
        }
        return this.field;
    }

    private List<RefProp> getRefProps() {
        // Only a basedata entity type adds a reference to its name property; no base entity or any
        // other entity type gives an empty list.
        String baseEntityNumber = getBaseEntityNumber();
        if (baseEntityNumber != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityNumber);
            if (dataEntityType instanceof BasedataEntityType) {
                return Collections.singletonList(
                    new RefProp(((BasedataEntityType) dataEntityType).getNameProperty()));
            }
        }
        return Collections.emptyList();
    }

    public boolean isOrg() {
        // True only when the entry's necessity code equals the ORG code.
        return Objects.equals(DimensionNecessityEnum.ORG.getCode(), getDynamic().getString("necessitydim"));
    }

    public boolean isPeriod() {
        // True only when the entry's necessity code equals the PERIOD code.
        return Objects.equals(DimensionNecessityEnum.PERIOD.getCode(), getDynamic().getString("necessitydim"));
    }
}
