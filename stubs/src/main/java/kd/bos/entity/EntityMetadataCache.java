// Stand-in for the Kingdee Cosmic platform's EntityMetadataCache: one growing type per entity number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    public static void clear() {
        TYPES.clear();
    }
}
