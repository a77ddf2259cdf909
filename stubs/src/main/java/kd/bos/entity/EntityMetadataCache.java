// Stand-in for the Kingdee Cosmic platform's EntityMetadataCache: one growing type per entity number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    /**
     * The type of the entity whose metadata id is given: the id is looked up in the entity-object list
     * (bos_entityobject rows: id, number). Null when no entity has that id.
     */
    public static MainEntityType getDataEntityTypeById(String entityId) {
        if (entityId == null || entityId.isEmpty()) {
            return null;
        }
        DynamicObject entity = MemoryStore.get().load("bos_entityobject", entityId);
        String number = entity == null ? null : entity.getString("number");
        return number == null || number.isEmpty() ? null : getDataEntityType(number);
    }

    /** Declares the type of an entity (e.g. a BasedataEntityType), in place of the growing one. */
    public static void putDataEntityType(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** Forgets the type of that entity (its metadata was deleted); a later lookup gets a new growing type. */
    public static void removeDataEntityType(String entityNumber) {
        TYPES.remove(entityNumber);
    }

    public static void clear() {
        TYPES.clear();
    }
}
