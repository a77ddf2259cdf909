/*
 * Describes a fixed set of system fields (field class, length, optional referenced entity and
 * localized caption) and builds designer Field metadata objects from them. createField switches on
 * the class name to create and configure the concrete field type. It then applies a common key,
 * column name and caption taken from the constant's name. The base-data constant turns its entity
 * number into a metadata ID in its constructor, and the combo constant reads its items from the
 * valuetype field of faf_indexmodel each time a field is created.
 */
package kd.macc.faf.designer.enums;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;

public enum FieldLang {
    createtime("CreateDateField", 0, new MultiLangEnumBridge("创建时间", "FieldLang_0", "macc-faf-common")),
    del("BigIntField", 0, new MultiLangEnumBridge("标记删除", "FieldLang_1", "macc-faf-common")),
    collectstatus("BigIntField", 0, new MultiLangEnumBridge("汇总状态", "FieldLang_2", "macc-faf-common")),
    operationstatus("BigIntField", 0, new MultiLangEnumBridge("操作状态", "FieldLang_3", "macc-faf-common")),
    offstatus("BigIntField", 0, new MultiLangEnumBridge("冲销状态", "FieldLang_4", "macc-faf-common")),
    datastatus("BigIntField", 0, new MultiLangEnumBridge("数据状态", "FieldLang_5", "macc-faf-common")),
    situationtype("BigIntField", 0, new MultiLangEnumBridge("预算类型", "FieldLang_6", "macc-faf-common")),
    importbatch("TextField", 50, new MultiLangEnumBridge("引入批次号", "FieldLang_7", "macc-faf-common")),
    dimhash("TextField", 16, new MultiLangEnumBridge("多维度哈希值", "FieldLang_8", "macc-faf-common")),
    createstamp("BigIntField", 0, new MultiLangEnumBridge("创建时间戳", "FieldLang_9", "macc-faf-common")),
    summaryid("BigIntField", 0, new MultiLangEnumBridge("汇总ID", "FieldLang_10", "macc-faf-common")),
    sourcebillid("BigIntField", 0, new MultiLangEnumBridge("数据来源PKID", "FieldLang_11", "macc-faf-common")),
    execlogid("BigIntField", 0, new MultiLangEnumBridge("一级执行日志ID", "FieldLang_12", "macc-faf-common")),
    subexeclogid("BigIntField", 0, new MultiLangEnumBridge("二级执行日志ID", "FieldLang_13", "macc-faf-common")),
    execparentbillid("BigIntField", 0, new MultiLangEnumBridge("操作执行父单据ID", "FieldLang_14", "macc-faf-common")),
    sourceformid("TextField", 50, new MultiLangEnumBridge("数据来源formID", "FieldLang_15", "macc-faf-common")),
    _markpass("LargeTextField", 0, new MultiLangEnumBridge("标记通过", "FieldLang_16", "macc-faf-common")),
    index_pk("BasedataField", 50, "pa_fasindex", new MultiLangEnumBridge("指标", "FieldLang_17", "macc-faf-common")),
    index_valuetype("ComboField", 2, new MultiLangEnumBridge("指标值类型", "FieldLang_18", "macc-faf-common")),
    index_value("DecimalField", 0, new MultiLangEnumBridge("指标值", "FieldLang_19", "macc-faf-common")),
    ; // 结束

    /**
     * Simple class name of the field to build; it must match one of the cases in createField, or
     * field creation throws.
     */
    private final String fclass;
    /**
     * Maximum length for text and combo fields; TextField skips zero and applies only positive
     * values, while ComboField takes the value as is.
     */
    private final int length;
    private final MultiLangEnumBridge bridge;
    /**
     * Metadata ID of the referenced entity, not its number; it stays null for constants built with
     * the three-argument constructor.
     */
    private final String entityid;
    FieldLang(String fclass, int length, MultiLangEnumBridge name) {
        this.fclass = fclass;
        this.length = length;
        this.bridge = name;
        this.entityid = null;
    }

    FieldLang(String fclass, int length, String entityid, MultiLangEnumBridge bridge) {
        this.fclass = fclass;
        this.length = length;
        // Runs while the enum class initializes, so the lookup of pa_fasindex for index_pk happens
        // the first time any FieldLang constant is used.
        this.entityid = MetadataDao.getIdByNumber(entityid, MetaCategory.Entity);
        this.bridge = bridge;
    }

    /**
     * Falls back to a LocaleString of the constant name when no bridge is set.
     */
    public LocaleString getName() {
        if (bridge != null) {
            return ResManager.getLocaleString(bridge.getDescription(), bridge.getResourceID(), bridge.getSystemType());
        }
        return new LocaleString(this.name());
    }

    /**
     * Builds a new field on every call and throws for a class name not handled below.
     */
    public Field<?> createField() {
        Field<?> field;
        switch (fclass) {
            case "TextField":
                field = new TextField();
                ((TextField) field).setDefValue(" ");
                // Only a positive length is applied; for example, importbatch gets 50 and dimhash
                // gets 16.
                if (this.length > 0) {
                    ((TextField) field).setMaxLength(this.length);
                }
                break;
            case "ComboField":
                field = new ComboField();
                ((ComboField) field).setMaxLength(this.length);
                ((ComboField) field).setItems(this.getComboItemList());
                break;
            case "BasedataField":
                field = new BasedataField();
                ((BasedataField) field).setDisplayProp("name");
                ((BasedataField) field).setBaseEntityId(this.entityid);
                // Looks up the referenced entity type by ID. Only a base-data type has its name
                // property attached as a reference property; other types get no extra reference
                // property.
                final MainEntityType dataEntityTypeById = EntityMetadataCache.getDataEntityTypeById(this.entityid);
                if (dataEntityTypeById instanceof BasedataEntityType) {
                    ((BasedataField) field).getRefProps().add(new RefProp(((BasedataEntityType) dataEntityTypeById).getNameProperty()));
                }
                break;
            case "BigIntField":
                field = new BigIntField();
                ((BigIntField) field).setDefValue(BigDecimal.ZERO);
                break;
            case "DecimalField":
                field = new DecimalField();
                // Allows null next to a zero default, with precision 38 and scale 10, for index
                // values.
                field.setEnableNull(true);
                ((DecimalField) field).setPrecision(38);
                ((DecimalField) field).setScale(10);
                ((DecimalField) field).setDefValue(BigDecimal.ZERO);
                break;
            case "CreateDateField":
                field = new CreateDateField();
                field.setMustInput(true);
                break;
            case "LargeTextField":
                field = new LargeTextField();
                break;
            default:
                throw new KDBizException("not support this Field Type");
        }
        // The key is the constant name and the column name adds the prefix f, e.g. dimhash becomes
        // fdimhash and _markpass becomes f_markpass.
        field.setKey(this.name());
        field.setFieldName("f" + this.name());
        field.setName(getName());
        return field;
    }

    /**
     * Converts each valuetype combo item, in the original order, into a ComboItem built from its
     * list position, name and value; the cast requires valuetype to be a ComboProp.
     */
    private List<ComboItem> getComboItemList() {
        // 获取指标值类型的下拉列表值
        final ComboProp property = (ComboProp) EntityMetadataCache
                .getDataEntityType("faf_indexmodel")
                .getAllFields()
                .get("valuetype");
        final List<ValueMapItem> valueMapItems = property.getComboItems();
        final List<ComboItem> comboItems = new ArrayList<>(valueMapItems.size());
        for (int i = 0; i < valueMapItems.size(); i++) {
            final ValueMapItem valueMapItem = valueMapItems.get(i);
            comboItems.add(new ComboItem(i, valueMapItem.getName(), valueMapItem.getValue()));
        }
        return comboItems;
    }
}
