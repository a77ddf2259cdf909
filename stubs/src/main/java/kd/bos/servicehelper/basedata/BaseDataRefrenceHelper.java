// Stand-in for the Kingdee Cosmic platform's BaseDataRefrenceHelper: finds the stored rows (fields and entry rows) of
// other entities that reference a base-data row, by scanning the in-memory store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityKey, Object pk) {
        return !getAllRefs(entityKey, pk).isEmpty();
    }

    /** One key per referencing entity and field (an entry field as "entry.field"). */
    public static List<BaseDataRefenceKey> getAllRefs(String entityKey, Object pk) {
        Set<BaseDataRefenceKey> refs = new LinkedHashSet<>();
        if (pk == null) {
            return new ArrayList<>();
        }
        MemoryStore store = MemoryStore.get();
        for (String entity : store.entities()) {
            for (DynamicObject row : store.rows(entity).values()) {
                if (entity.equals(entityKey) && Objects.equals(String.valueOf(pk), String.valueOf(row.getPkValue()))) {
                    continue;
                }
                collect(entity, "", row, entityKey, pk, refs);
            }
        }
        return new ArrayList<>(refs);
    }

    private static void collect(String entity, String path, DynamicObject row, String entityKey, Object pk,
            Set<BaseDataRefenceKey> refs) {
        for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    collect(entity, path + field.getKey() + ".", entryRow, entityKey, pk, refs);
                }
            } else if (value instanceof DynamicObject && refersTo((DynamicObject) value, entityKey, pk)) {
                refs.add(new BaseDataRefenceKey(entity, path + field.getKey()));
            }
        }
    }

    /** A reference of that entity's type, or one whose type has no row of that id (a reference known by id only). */
    private static boolean refersTo(DynamicObject ref, String entityKey, Object pk) {
        if (!Objects.equals(String.valueOf(pk), String.valueOf(ref.getPkValue()))) {
            return false;
        }
        String typeName = ref.getDataEntityType().getName();
        return entityKey.equals(typeName) || MemoryStore.get().load(typeName, pk) == null;
    }
}
