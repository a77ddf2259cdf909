/*
 * Turns one stored dimension record into a designer field for a dynamic entry column. The
 * dimension's type picks the field kind: assistant data, basedata, combo, text or date-time, each
 * filled with the record's number as key, an "f"-prefixed field name and its localized name.
 * createField caches the field it builds, so later calls hand back the same object, and every
 * returned field is marked as required. getBaseEntityNumber, getAssistanttype and getComboItemList
 * feed the type-specific parts of that build.
 */
package kd.macc.faf.bservice.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaUtil;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

public class DimensionDynamicField extends BusinessDynamic implements ColumnProp {

    private static final long serialVersionUID = 5958325701142904036L;

    public DimensionDynamicField(DynamicObject dimension) {
        super(dimension);
    }

    public DynamicObject getDimension() {
        return this.getDynamic();
    }

    /**
     * Gives null when no dimension record is wrapped; otherwise the record's stored
     * "dimensiontype" string is mapped through FAFDimensionTypeEnum.getEnum.
     */
    public FAFDimensionTypeEnum getDimensiontype() {
        if (this.getDimension() == null) {
            return null;
        }
        return FAFDimensionTypeEnum.getEnum(this.getDimension().getString("dimensiontype"));
    }

    /**
     * The basedata entity behind the dimension: DATABASE reads it from the record's
     * dimensionsource_id, assistant data and period use fixed entity numbers, and any other type
     * gives null. createField's basedata branch turns this number into an entity id.
     */
    public String getBaseEntityNumber() {
        FAFDimensionTypeEnum dimensionTypeEnum = this.getDimensiontype();
        switch (dimensionTypeEnum) {
            case DATABASE:
                return this.getDimension().getString("dimensionsource_id");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            case PERIOD:
                return "pa_analysisperiod";
        }
        return null;
    }

    /**
     * Assistant type id taken from assistantsource_id; createField passes it to the AssistantField
     * as a string.
     */
    public Long getAssistanttype() {
        return this.getDimension().getLong("assistantsource_id");
    }

    /**
     * Builds one ComboItem per row of entryentityenums, using the row position as index, "title"
     * as caption and "value" as the stored value; an empty collection yields an empty list.
     */
    private List<ComboItem> getComboItemList() {
        DynamicObjectCollection collection = this.getDimension().getDynamicObjectCollection("entryentityenums");
        List<ComboItem> comboItems = new ArrayList<>(collection.size());
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamic = (DynamicObject) collection.get(i);
            comboItems.add(new ComboItem(i, new LocaleString(dynamic.getString("title")), dynamic.getString("value")));
        }
        return comboItems;
    }

    @Override
    public String getKey() {
        return this.getDimension().getString("number");
    }

    @Override
    public String getFieldName() {
        // Physical field name is the key with an "f" prefix, so a dimension numbered "dept" gives
        // "fdept".
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString(this.getDimension().getLocaleString("name"));
    }

    /**
     * Field built on the first createField call and reused on every later call.
     */
    private Field<?> field;

    @Override
    public Field<?> createField() {
        // Only the first call builds; branches are tried in order and the first match wins.
        if (field == null) {
            FAFDimensionTypeEnum dimensiontype = this.getDimensiontype();
            if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)) {
                AssistantField assistantField = new AssistantField();
                assistantField.setKey(this.getKey());
                assistantField.setFieldName(this.getFieldName());
                assistantField.setDisplayProp("name");
                assistantField.setName(this.getDisplayName());
                assistantField.setAsstTypeId(String.valueOf(this.getAssistanttype()));
                field = assistantField;
            } else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                BasedataField basedataField = new BasedataField();
                basedataField.setKey(this.getKey());
                basedataField.setFieldName(this.getFieldName());
                basedataField.setName(this.getDisplayName());
                basedataField.setDisplayProp("name");
                // The designer field needs the entity's metadata id, so the number from
                // getBaseEntityNumber is looked up through MetadataDao.
                basedataField.setBaseEntityId(MetadataDao.getIdByNumber(this.getBaseEntityNumber(), MetaCategory.Entity));
                field = basedataField;
            } else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {
                ComboField comboField = new ComboField();
                comboField.setKey(this.getKey());
                comboField.setFieldName(this.getFieldName());
                comboField.setName(this.getDisplayName());
                comboField.setItems(this.getComboItemList());
                field = comboField;
            } else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {
                TextField textField = new TextField();
                textField.setKey(this.getKey());
                textField.setFieldName(this.getFieldName());
                textField.setName(this.getDisplayName());
                // Free-text dimension values are limited to 255 characters.
                textField.setMaxLength(255);
                field = textField;
            } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                DateTimeField dateTimeField = new DateTimeField();
                dateTimeField.setKey(this.getKey());
                dateTimeField.setFieldName(this.getFieldName());
                dateTimeField.setName(this.getDisplayName());
                field = dateTimeField;
            } else {
                // Any dimension type matched by none of the branches above stops the build with a
                // business exception.
                throw new KDBizException("not support this type dimension.");
            }
        }
        // Applied on every call, including when the cached field is returned, so a dimension
        // column is always required input.
        field.setMustInput(true);
        return field;
    }

}
