// Stand-in for the Kingdee Cosmic platform's DesignerData: saves designed form and entity metadata. The entity gets
// its runtime type (table and column names as aliases) in EntityMetadataCache and its table in the H2 database:
// created when new, missing columns added when it exists.
package kd.bos.designer.dao;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.MemoryStore;

public class DesignerData {

    private static final String PK_COLUMN = "fid";

    /**
     * Saves the content built by FormMetadata.buildDesignMeta. Result: "success"; when the metadata is wrong (no
     * entity number or table, a field without key or column, a key or column used twice) "errors" (ErrorInfo list).
     */
    public Map<String, Object> save(Map<String, Object> content) {
        FormMetadata form = (FormMetadata) content.get("formMeta");
        EntityMetadata entity = (EntityMetadata) content.get("entityMeta");
        Map<String, Object> result = new LinkedHashMap<>();
        List<ErrorInfo> errors = validate(entity);
        if (!errors.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("errors", errors);
            return result;
        }
        MainEntity root = entity.getRootEntity();
        MainEntityType type = buildEntityType(entity);
        createOrAlterTable(root, fields(entity));
        MetadataDao.saveMeta(MetaCategory.Entity, entity.getId(), root.getKey(), entity.getName(), entity);
        MetadataDao.saveMeta(MetaCategory.Form, form.getId(), form.getKey(), form.getName(), form);
        EntityMetadataCache.putDataEntityType(type);
        MemoryStore.get().moveToTable(root.getKey());
        result.put("success", Boolean.TRUE);
        return result;
    }

    private static List<ErrorInfo> validate(EntityMetadata entity) {
        List<ErrorInfo> errors = new ArrayList<>();
        MainEntity root = entity == null ? null : entity.getRootEntity();
        if (root == null || isBlank(root.getKey())) {
            errors.add(new ErrorInfo("实体编码不能为空。"));
            return errors;
        }
        if (isBlank(root.getTableName())) {
            errors.add(new ErrorInfo(String.format("实体“%s”没有数据表。", root.getKey())));
        }
        Set<String> keys = new HashSet<>();
        Set<String> columns = new HashSet<>();
        for (Field<?> field : fields(entity)) {
            if (isBlank(field.getKey()) || isBlank(field.getFieldName())) {
                errors.add(new ErrorInfo(String.format("字段“%s”的标识或数据库字段名为空。", field.getName())));
            } else if (!keys.add(field.getKey().toLowerCase(Locale.ROOT))) {
                errors.add(new ErrorInfo(String.format("字段标识“%s”重复。", field.getKey())));
            } else if (!columns.add(field.getFieldName().toLowerCase(Locale.ROOT))) {
                errors.add(new ErrorInfo(String.format("数据库字段名“%s”重复。", field.getFieldName())));
            }
        }
        return errors;
    }

    private static List<Field<?>> fields(EntityMetadata entity) {
        List<Field<?>> fields = new ArrayList<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                fields.add((Field<?>) item);
            }
        }
        return fields;
    }

    /** The runtime type: primary key "id" in column fid, one property per field (column = its field name). */
    private static MainEntityType buildEntityType(EntityMetadata entity) {
        MainEntity root = entity.getRootEntity();
        MainEntityType type = root instanceof BaseEntity ? new BasedataEntityType(root.getKey())
                : new MainEntityType(root.getKey());
        type.setAlias(root.getTableName());
        type.setDBRouteKey(root.getDbRoute());
        type.setDisplayName(entity.getName());
        LongProp pk = new LongProp("id");
        pk.setAlias(PK_COLUMN);
        type.addProperty(pk);
        for (Field<?> field : fields(entity)) {
            DynamicProperty prop = createProperty(field);
            prop.setName(field.getKey());
            prop.setAlias(field.getFieldName());
            prop.setDisplayName(field.getName());
            if (prop instanceof FieldProp) {
                ((FieldProp) prop).setMustInput(field.isMustInput());
            } else {
                ((BasedataProp) prop).setMustInput(field.isMustInput());
            }
            type.addProperty(prop);
            if (field instanceof LargeTextField) {
                TextProp tag = new TextProp(field.getKey() + "_tag");
                tag.setAlias(((LargeTextField) field).getTagFieldName());
                type.addProperty(tag);
            }
        }
        return type;
    }

    private static DynamicProperty createProperty(Field<?> field) {
        if (field instanceof BasedataField) {
            BasedataField basedata = (BasedataField) field;
            BasedataProp prop;
            if (field instanceof AssistantField) {
                prop = new AssistantProp();
                ((AssistantProp) prop).setAsstTypeId(((AssistantField) field).getAsstTypeId());
            } else {
                prop = new BasedataProp();
            }
            MainEntityType refType = EntityMetadataCache.getDataEntityTypeById(basedata.getBaseEntityId());
            if (refType != null) {
                prop.setComplexType(refType);
                prop.setBaseEntityId(refType.getName());
            }
            prop.setDisplayProp(basedata.getDisplayProp());
            DynamicProperty refId = basedata.getFieldDBType() == Types.VARCHAR ? new VarcharProp() : new LongProp();
            refId.setName(field.getKey() + "_id");
            refId.setAlias(field.getFieldName());
            prop.setRefIdProp(refId);
            return prop;
        }
        if (field instanceof ComboField) {
            ComboProp prop = new ComboProp();
            List<ValueMapItem> items = new ArrayList<>();
            for (ComboItem item : ((ComboField) field).getItems()) {
                items.add(new ValueMapItem(item.getImageKey(), item.getValue(), item.getCaption()));
            }
            prop.setComboItems(items);
            return prop;
        }
        if (field instanceof DecimalField) {
            DecimalProp prop = new DecimalProp();
            prop.setScale(((DecimalField) field).getScale());
            prop.setDefaultValue(((DecimalField) field).getDefValue());
            return prop;
        }
        if (field instanceof BigIntField) {
            BigIntProp prop = new BigIntProp();
            BigDecimal def = ((BigIntField) field).getDefValue();
            prop.setDefaultValue(def == null ? null : def.longValue());
            return prop;
        }
        if (field instanceof DateField) {
            return new DateProp();
        }
        if (field instanceof DateTimeField || field instanceof CreateDateField) {
            return new DateTimeProp();
        }
        if (field instanceof LargeTextField) {
            return new LargeTextProp();
        }
        TextProp prop = new TextProp();
        if (field instanceof TextField) {
            prop.setDefaultValue(((TextField) field).getDefValue());
        }
        return prop;
    }

    /** Creates the entity's table, or adds the columns it lacks. */
    private static void createOrAlterTable(MainEntity root, List<Field<?>> fields) {
        DBRoute route = DBRoute.of(root.getDbRoute());
        String table = root.getTableName();
        Map<String, String> columns = new LinkedHashMap<>();
        for (Field<?> field : fields) {
            columns.put(field.getFieldName(), columnType(field));
            if (field instanceof LargeTextField) {
                columns.put(((LargeTextField) field).getTagFieldName(), "CLOB");
            }
        }
        if (!DB.exitsTable(route, table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (")
                    .append(PK_COLUMN).append(" BIGINT NOT NULL PRIMARY KEY");
            columns.forEach((column, type) -> sql.append(", ").append(column).append(' ').append(type));
            DB.execute(route, sql.append(')').toString());
            return;
        }
        Set<String> existing = new HashSet<>();
        for (String column : DB.getColumnNames(route, table)) {
            existing.add(column.toLowerCase(Locale.ROOT));
        }
        columns.forEach((column, type) -> {
            if (!existing.contains(column.toLowerCase(Locale.ROOT))) {
                DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN " + column + ' ' + type);
            }
        });
    }

    private static String columnType(Field<?> field) {
        if (field instanceof BasedataField) {
            return field.getFieldDBType() == Types.VARCHAR ? "VARCHAR(36) DEFAULT ' '" : "BIGINT DEFAULT 0";
        }
        if (field instanceof ComboField) {
            int length = ((ComboField) field).getMaxLength();
            return "VARCHAR(" + (length > 0 ? length : 50) + ") DEFAULT ' '";
        }
        if (field instanceof DecimalField) {
            DecimalField decimal = (DecimalField) field;
            int precision = decimal.getPrecision() > 0 ? decimal.getPrecision() : 23;
            String type = "DECIMAL(" + precision + "," + decimal.getScale() + ")";
            return decimal.getDefValue() == null ? type : type + " DEFAULT " + decimal.getDefValue().toPlainString();
        }
        if (field instanceof BigIntField) {
            BigDecimal def = ((BigIntField) field).getDefValue();
            return def == null ? "BIGINT" : "BIGINT DEFAULT " + def.longValue();
        }
        if (field instanceof DateTimeField || field instanceof CreateDateField) {
            return "TIMESTAMP";
        }
        if (field instanceof LargeTextField) {
            return "VARCHAR(2000) DEFAULT ' '";
        }
        if (field instanceof TextField) {
            TextField text = (TextField) field;
            String type = "VARCHAR(" + (text.getMaxLength() > 0 ? text.getMaxLength() : 255) + ")";
            return text.getDefValue() == null ? type : type + " DEFAULT '" + text.getDefValue().replace("'", "''") + "'";
        }
        return "VARCHAR(255)";
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
