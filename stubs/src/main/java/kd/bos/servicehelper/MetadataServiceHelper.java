// Stand-in for the Kingdee Cosmic platform's MetadataServiceHelper: runtime entity types, named after the entity list.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class MetadataServiceHelper {

    /** The entity's type; its display name, when not set, is the name in its bos_entityobject row (if any). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type.getDisplayName() == null) {
            DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "id,name",
                    new QFilter("number", "=", entityNumber).toArray());
            String name = entity == null ? null : entity.getString("name");
            if (name != null && !name.isEmpty()) {
                type.setDisplayName(new LocaleString(name));
            }
        }
        return type;
    }
}
