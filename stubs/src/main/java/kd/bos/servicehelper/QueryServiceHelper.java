// Stand-in for the Kingdee Cosmic platform's QueryServiceHelper: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.get().query(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get().load(entityName, pk) != null;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<DynamicObject> rows = sorted(MemoryStore.get().query(entityName, filters), orderBys);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : rows) {
            result.addAll(project(row, selectFields, type));
            if (top >= 0 && result.size() >= top) {
                return new DynamicObjectCollection(type, null, result.subList(0, top));
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : sorted(MemoryStore.get().query(entityName, filters), orderBys)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /** Sorts rows by "field [asc|desc], ..." */
    public static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object va = first(a, words[0]);
                Object vb = first(b, words[0]);
                if (va == null || vb == null) {
                    return va == vb ? 0 : va == null ? -1 : 1;
                }
                return QFilter.cmp(va, vb);
            };
            c = desc ? c.reversed() : c;
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        List<DynamicObject> copy = new ArrayList<>(rows);
        copy.sort(comparator);
        return copy;
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> values = QFilter.resolve(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** One flat row per row, or per row of the entry that a selected path goes through; "a.b as c" names its column c. */
    static List<DynamicObject> project(DynamicObject row, String selectFields, DynamicObjectType type) {
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String f : selectFields == null ? new String[] {"*"} : selectFields.split(",")) {
            String field = f.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] words = field.split("\\s+(?i:as)\\s+");
            String path = words[0].trim();
            if ("*".equals(path)) {
                row.getValues().keySet().forEach(k -> columns.add(new String[] {k, k}));
                continue;
            }
            columns.add(new String[] {path, words.length > 1 ? words[1].trim() : path});
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : null;
            if (entry == null && head != null && row.get(head) instanceof DynamicObjectCollection) {
                entry = head;
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        List<DynamicObject> entryRows = new ArrayList<>();
        if (entry != null) {
            entryRows.addAll(row.getDynamicObjectCollection(entry));
        }
        if (entryRows.isEmpty()) {
            entryRows.add(null);
        }
        for (DynamicObject entryRow : entryRows) {
            DynamicObject flat = new DynamicObject(type);
            for (String[] col : columns) {
                Object v;
                if (entry != null && col[0].startsWith(entry + ".")) {
                    v = entryRow == null ? null : first(entryRow, col[0].substring(entry.length() + 1));
                } else {
                    v = first(row, col[0]);
                }
                flat.set(col[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(flat);
        }
        return result;
    }
}
