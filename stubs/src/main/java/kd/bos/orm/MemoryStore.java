// Stand-in for the Kingdee Cosmic platform's database: one in-memory store per process, entity number -> rows
// (an entity whose type names an existing H2 table keeps its rows there, see DbTables).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final MemoryStore INSTANCE = new MemoryStore();

    private Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    public static MemoryStore get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Writes copies of the rows (new ones get an id first) and marks them as read from the store. */
    public synchronized void save(String entity, DynamicObject row) {
        Object pk = row.getPkValue();
        if (isNew(pk)) {
            row.setPkValue(DB.genGlobalLongId());
        } else {
            DB.bumpId(pk);
        }
        row.getDataEntityState().setFromDatabase(true);
        String dbTable = DbTables.tableOf(entity);
        if (dbTable != null) {
            DbTables.save(entity, dbTable, row);
            return;
        }
        table(entity).put(key(row.getPkValue()), row.copy());
    }

    /** The entity got its table (the designer's save): the rows kept in memory until then move there. */
    public synchronized void moveToTable(String entity) {
        Map<Object, DynamicObject> kept = tables.remove(entity);
        if (kept != null) {
            kept.values().forEach(row -> save(entity, row));
        }
    }

    public synchronized int delete(String entity, Object pk) {
        String dbTable = DbTables.tableOf(entity);
        if (dbTable != null) {
            return DbTables.delete(entity, dbTable, pk);
        }
        return table(entity).remove(key(pk)) == null ? 0 : 1;
    }

    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        String dbTable = DbTables.tableOf(entity);
        for (DynamicObject stored : dbTable != null ? DbTables.rows(entity, dbTable) : table(entity).values()) {
            DynamicObject row = stored.copy(); // the filter reads a copy: reading may fill in an empty entry
            if (QFilter.matchesAll(filters, row)) {
                result.add(row);
            }
        }
        return result;
    }

    public synchronized DynamicObject load(String entity, Object pk) {
        String dbTable = DbTables.tableOf(entity);
        if (dbTable != null) {
            for (DynamicObject row : DbTables.rows(entity, dbTable)) {
                if (pk != null && key(pk).equals(key(row.getPkValue()))) {
                    return row;
                }
            }
            return null;
        }
        DynamicObject row = pk == null ? null : table(entity).get(key(pk));
        return row == null ? null : row.copy();
    }

    /** Ids come from one sequence, so a reference id alone finds its row. */
    public synchronized DynamicObject findById(Object pk) {
        for (Map<Object, DynamicObject> t : tables.values()) {
            DynamicObject row = t.get(key(pk));
            if (row != null) {
                return row.copy();
            }
        }
        return null;
    }

    public synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> {
            Map<Object, DynamicObject> t = new LinkedHashMap<>();
            rows.forEach((k, v) -> t.put(k, v.copy()));
            copy.put(entity, t);
        });
        return copy;
    }

    public synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public synchronized Map<Object, DynamicObject> rows(String entity) {
        String dbTable = DbTables.tableOf(entity);
        if (dbTable != null) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            DbTables.rows(entity, dbTable).forEach(r -> rows.put(key(r.getPkValue()), r));
            return rows;
        }
        return new LinkedHashMap<>(table(entity));
    }

    public static DynamicObject newRow(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The key a primary key is stored under: a whole number (also one given as digits) as a long, else its text. */
    public static Object key(Object pk) {
        if (pk instanceof Number || (pk instanceof String && ((String) pk).matches("-?\\d{1,18}"))) {
            return Long.valueOf(pk.toString());
        }
        return Objects.toString(pk);
    }

    /** Whether a primary key is that of new data (none, 0 or empty): saving such a row gives it a new id. */
    public static boolean isNew(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk) || "0".equals(pk);
    }
}
