// Stand-in for the Kingdee Cosmic platform's QueryServiceHelper: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ORM;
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
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<DynamicObject> flat = flatRows(entityName, selectFields, filters, orderBys, type);
        return new DynamicObjectCollection(type, null, top >= 0 && flat.size() > top ? flat.subList(0, top) : flat);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * The selected columns as a DataSet. A select path through an entry gives one row per entry row, and a filter on
     * that entry keeps only the entry rows it matches; columns are typed as ORM.createRowMeta types them.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<DynamicObject> flat = flatRows(entityName, selectFields, filters, orderBys, new DynamicObjectType(entityName));
        RowMeta rowMeta = ORM.create().createRowMeta(entityName, selectFields);
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject f : flat) {
            if (top >= 0 && data.size() >= top) {
                break;
            }
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = f.getValues().get(rowMeta.getField(i).getName());
            }
            data.add(values);
        }
        return new MemoryDataSet(rowMeta, data);
    }

    /**
     * Flat rows of the selected columns. A select path through an entry gives one row per entry row, and a filter on
     * that entry keeps only the entry rows it matches.
     */
    private static List<DynamicObject> flatRows(String entityName, String selectFields, QFilter[] filters, String orderBys,
            DynamicObjectType type) {
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject row : sorted(MemoryStore.get().query(entityName, filters), orderBys)) {
            String entry = selectedEntry(row, selectFields);
            if (entry == null || row.getDynamicObjectCollection(entry).isEmpty()) {
                flat.addAll(project(row, selectFields, type));
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                DynamicObject single = QFilter.onEntryRow(row, entry, entryRow);
                if (QFilter.matchesAll(filters, single)) {
                    flat.addAll(project(single, selectFields, type));
                }
            }
        }
        return sortedByColumns(flat, orderBys);
    }

    /** The entry the select list goes through, as project picks it. */
    private static String selectedEntry(DynamicObject row, String selectFields) {
        for (String[] item : ORM.selectItems(selectFields)) {
            String path = item[0];
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : null;
            if (head != null && row.get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    /** Stable sort of flat rows by the order fields that are columns of them (entry fields); others kept their order. */
    private static List<DynamicObject> sortedByColumns(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty() || rows.isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!rows.get(0).getValues().containsKey(words[0])) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object va = a.getValues().get(words[0]);
                Object vb = b.getValues().get(words[0]);
                if (va == null || vb == null) {
                    return va == vb ? 0 : va == null ? -1 : 1;
                }
                return QFilter.cmp(va, vb);
            };
            comparator = comparator.thenComparing(desc ? c.reversed() : c);
        }
        List<DynamicObject> copy = new ArrayList<>(rows);
        copy.sort(comparator);
        return copy;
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

    /**
     * One flat row per row, or per row of the entry that a selected path goes through; "a.b as c" (or "a.b c") names its
     * column c; a constant ("' ' as c") gives its value in every row.
     */
    static List<DynamicObject> project(DynamicObject row, String selectFields, DynamicObjectType type) {
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String[] item : ORM.selectItems(selectFields)) {
            String path = item[0];
            if ("*".equals(path)) {
                row.getValues().keySet().forEach(k -> columns.add(new String[] {k, k}));
                continue;
            }
            columns.add(item);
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
                Object v = ORM.constant(col[0]);
                if (v == null && entry != null && col[0].startsWith(entry + ".")) {
                    v = entryRow == null ? null : first(entryRow, col[0].substring(entry.length() + 1));
                } else if (v == null) {
                    v = first(row, col[0]);
                }
                flat.set(col[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(flat);
        }
        return result;
    }
}
