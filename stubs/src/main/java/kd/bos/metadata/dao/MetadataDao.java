// Stand-in for the Kingdee Cosmic platform's MetadataDao: design-time metadata kept in this process, listed in the
// store by kind (bos_entityobject / bos_formmeta rows: id, number, name).
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    private static final Map<MetaCategory, Map<String, Object>> METAS = new ConcurrentHashMap<>();

    /** The metadata id of the entity or form with that number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null || category == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(category.getListEntity(), "id",
                new QFilter("number", "=", number).toArray());
        return row == null ? null : row.getString("id");
    }

    /** The number of the entity with that metadata id, or null. */
    public static String getNumberById(String id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = MemoryStore.get().load(MetaCategory.Entity.getListEntity(), id);
        return row == null ? null : row.getString("number");
    }

    /** Whether an entity with that number exists. */
    public static boolean checkNumber(String number) {
        return getIdByNumber(number, MetaCategory.Entity) != null;
    }

    /** The design-time metadata (EntityMetadata or FormMetadata) with that id, or null when none was saved. */
    public static Object readMeta(String id, MetaCategory category) {
        if (id == null || category == null) {
            return null;
        }
        return METAS.computeIfAbsent(category, k -> new ConcurrentHashMap<>()).get(id);
    }

    /** The metadata the runtime uses (here the saved metadata itself, as readMeta). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** Keeps the metadata and lists it under its number (the designer's save). */
    public static void saveMeta(MetaCategory category, String id, String number, Object name, Object meta) {
        METAS.computeIfAbsent(category, k -> new ConcurrentHashMap<>()).put(id, meta);
        DynamicObject row = MemoryStore.newRow(category.getListEntity());
        row.set("id", id);
        row.set("number", number);
        row.set("name", name == null ? number : name.toString());
        MemoryStore.get().save(category.getListEntity(), row);
    }

    /** Removes the metadata with that id and its listing. */
    public static void deleteMeta(MetaCategory category, String id) {
        METAS.computeIfAbsent(category, k -> new ConcurrentHashMap<>()).remove(id);
        MemoryStore.get().delete(category.getListEntity(), id);
    }
}
