package kd.macc.faf.designer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IBasedataField;
import kd.macc.faf.util.IDataValueUtil;

/**
 * 实体元数据：按属性名（可带“.”引用基础资料属性）取字段名称、编码和数据类型
 */
public class FAFEntityMetadata {

    private final IDataEntityType entityType;

    public FAFEntityMetadata(String entityNumber) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    public RefFieldProp getRefFieldProp(String refProp) {
        IDataEntityType type = entityType;
        IDataEntityProperty prop = null;
        StringBuilder displayName = new StringBuilder();
        for (String name : refProp.split("\\.")) {
            if (type == null) {
                return null;
            }
            prop = type.getProperties().get(name);
            if (prop == null) {
                return null;
            }
            if (displayName.length() > 0) {
                displayName.append('.');
            }
            displayName.append(prop.getDisplayName() == null ? name : prop.getDisplayName().toString());
            type = prop instanceof IBasedataField ? ((IBasedataField) prop).getComplexType() : null;
        }
        return new RefFieldProp(refProp, displayName.toString(), String.valueOf(IDataValueUtil.getDataType(prop).getCode()));
    }

    public static class RefFieldProp {

        private final String name;
        private final String displayName;
        private final String type;

        public RefFieldProp(String name, String displayName, String type) {
            this.name = name;
            this.displayName = displayName;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getType() {
            return type;
        }
    }
}
