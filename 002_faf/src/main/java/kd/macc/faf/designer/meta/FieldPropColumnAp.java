/*
 * Describes a list column that shows one property of a base data field, identified by the field
 * key, a dot and the property path. The constructor first resolves a display name by walking the
 * referenced entity metadata through buildFieldPropColumnAp. When that returns null, it sets
 * columnOrderAndFilter to "false" and builds the name from FAFEntityMetadata's property display
 * name, or from the raw path if that is unknown.
 */
package kd.macc.faf.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.macc.faf.designer.FAFEntityMetadata;

/**
 * 基础资料字段显示的属性名
 **/
public class FieldPropColumnAp {
    private final String fieldId;
    private final LocaleString name;
    private String columnOrderAndFilter="true";

    public FieldPropColumnAp(BasedataField field, String refProp) {
        // Field key "org" with refProp "number" gives fieldId "org.number".
        this.fieldId = field.getKey() +"."+ refProp;

        LocaleString displayName = buildFieldPropColumnAp(field, refProp);
        if (displayName != null) {
            this.name = displayName;
        } else {
            this.columnOrderAndFilter = "false";
            // 找不到字段，
            String entityNumber = MetadataDao.getNumberById(field.getBaseEntityId());
            FAFEntityMetadata metadata = new FAFEntityMetadata(entityNumber);
            FAFEntityMetadata.RefFieldProp fprop = metadata.getRefFieldProp(refProp);
            if (fprop != null) {

                // The name is the field's name, a dot, then the property's display name. The next
                // branch uses the raw refProp text instead.
                this.name = MetaUtil.toLocaleString(field.getName(), ".", new LocaleString(fprop.getDisplayName()));
            } else {
                this.name = MetaUtil.toLocaleString(field.getName(), ".", new LocaleString(refProp));
            }
        }
    }

    /**
     * 构建基础资料属性字段
     * @param field - 基础资料字段
     * @param refProp - 属性名
     * @return
     */
    public LocaleString buildFieldPropColumnAp(Field<?> field, String refProp) {
        try {
            if (!(field instanceof BasedataField)) {
                return null;
            }
            // A dotted path recurses one segment at a time. For "a.b", "a" must be a base data
            // field on the referenced entity, and "b" is then resolved against that field's own
            // entity, with the names joined by dots at each level. If "a" is a different field
            // type, the cast throws and is caught below.
            if (refProp.contains(".")) {
                String key = refProp.substring(0, refProp.indexOf("."));
                EntityMetadata baseEntityMeta = ((BasedataField) field).getRefBaseEntityMeta();
                BasedataField fieldByKey = (BasedataField) baseEntityMeta.getFieldByKey(key);
                if (fieldByKey == null) {
                    return null;
                }
                LocaleString refFieldName = this.buildFieldPropColumnAp(fieldByKey, refProp.substring(refProp.indexOf(".") + 1));
                return MetaUtil.toLocaleString(field.getName(), ".", refFieldName);
            } else {
                EntityMetadata baseEntityMeta = ((BasedataField) field).getRefBaseEntityMeta();
                Field<?> refField = baseEntityMeta.getFieldByKey(refProp);
                if (refField == null) {
                    return null;
                }
                return MetaUtil.toLocaleString(field.getName(), ".", refField.getName());
            }
        } catch (Exception ex) {
            // Every exception is logged and becomes null, which sends the constructor into its
            // fallback.
            LogFactory.getLog(MetaDesigner.class).error("build ref field name to LocaleString", ex);
        }
        return null;
    }



    public String getFieldId() {
        return fieldId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }
}
