// Stand-in for the Kingdee Cosmic platform's MetadataServiceHelper: runtime entity types.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    /** The entity's type, named as the entity list names it (see MainEntityType.getDisplayName). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
