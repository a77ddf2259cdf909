// Stand-in for the Kingdee Cosmic platform's MetadataDao: design-time metadata kept in this process, listed in the
// store by kind (bos_entityobject / bos_formmeta rows: id, number, name).
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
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

    /**
     * The metadata the runtime uses: the saved metadata itself, as readMeta; for a form or entity designed on the
     * platform (listed, never saved here) a plain one of its own (see designedMeta).
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Object meta = readMeta(id, category);
        return meta != null || id == null ? meta : designedMeta(id, category);
    }

    /**
     * The runtime metadata of a form or entity the platform's designer made (listed in bos_formmeta / bos_entityobject):
     * an entity with its id and name, no items; a form with its id, number and the id of the entity of its number.
     * Null when it is not listed.
     */
    private static Object designedMeta(String id, MetaCategory category) {
        DynamicObject row = MemoryStore.get().load(category.getListEntity(), id);
        if (row == null) {
            return null;
        }
        if (category == MetaCategory.Entity) {
            EntityMetadata entity = new EntityMetadata();
            entity.setId(id);
            entity.setName(new LocaleString(row.getString("name")));
            return entity;
        }
        FormMetadata form = new FormMetadata();
        form.setId(id);
        form.setKey(row.getString("number"));
        form.setName(new LocaleString(row.getString("name")));
        form.setEntityId(getIdByNumber(row.getString("number"), MetaCategory.Entity));
        return form;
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
