// Stand-in for the Kingdee Cosmic platform's BusinessDataServiceHelper: loads whole rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newRow(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get().load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.get().query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.get().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.sorted(MemoryStore.get().query(entityName, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = QueryServiceHelper.sorted(MemoryStore.get().query(entityName, filters), orderBy);
        return (top >= 0 && rows.size() > top ? rows.subList(0, top) : rows).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(MemoryStore.get().query(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(QueryServiceHelper.sorted(MemoryStore.get().query(entityName, filters), orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get().load(entityName, pk);
            if (row != null) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return loadFromCache(pks, type.getName());
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> rows) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        rows.forEach(r -> result.put(r.getPkValue(), r));
        return result;
    }
}
