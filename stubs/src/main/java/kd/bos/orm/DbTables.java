// Stand-in part of the Kingdee Cosmic platform's ORM: entities whose type names a table (getAlias) that exists in the
// H2 database keep their rows in that table; each property's column is its alias (else its name). MemoryStore uses it.
package kd.bos.orm;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

final class DbTables {

    private DbTables() {
    }

    /** The H2 table holding the entity's rows, or null when its rows are kept in memory. */
    static String tableOf(String entity) {
        if (entity == null) {
            return null;
        }
        String alias = EntityMetadataCache.getDataEntityType(entity).getAlias();
        return alias != null && !alias.isEmpty() && DB.exitsTable(DBRoute.of("fias"), alias) ? alias : null;
    }

    /** Every row of the table, as rows of the entity (columns named back to their properties). */
    static List<DynamicObject> rows(String entity, String table) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> propertyOfColumn = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!p.isCollection()) {
                propertyOfColumn.put(column(p).toLowerCase(Locale.ROOT), p.getName());
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        try (Connection c = DB.getConnection(); PreparedStatement ps = c.prepareStatement("select * from " + table);
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String pkColumn = pkColumn(type, table);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                    Object v = rs.getObject(i);
                    if (v instanceof Clob) {
                        v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
                    }
                    if (col.equals(pkColumn)) {
                        row.setPkValue(v);
                    } else {
                        row.set(propertyOfColumn.getOrDefault(col, col), v);
                    }
                }
                row.getDataEntityState().setFromDatabase(true);
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db.error", "%s: %s"), e.getMessage(), table);
        }
        return rows;
    }

    /** Writes the row in place of the one with its id. */
    static void save(String entity, String table, DynamicObject row) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String pkColumn = pkColumn(type, table);
        Map<String, Object> values = new LinkedHashMap<>();
        for (String col : DB.getColumnNames(DBRoute.of("fias"), table)) {
            String key = col.toLowerCase(Locale.ROOT);
            if (key.equals(pkColumn)) {
                values.put(key, row.getPkValue());
                continue;
            }
            IDataEntityProperty p = propertyOfColumn(type, key);
            String name = p != null ? p.getName() : key;
            if (row.getValues().containsKey(name)) {
                Object v = row.get(name);
                values.put(key, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        delete(entity, table, row.getPkValue());
        List<Object[]> params = new ArrayList<>();
        params.add(values.values().toArray());
        String marks = String.join(",", java.util.Collections.nCopies(values.size(), "?"));
        DB.executeBatch(DBRoute.of("fias"), "insert into " + table + "(" + String.join(",", values.keySet()) + ") values(" + marks + ")",
                params);
    }

    static int delete(String entity, String table, Object pk) {
        String pkColumn = pkColumn(EntityMetadataCache.getDataEntityType(entity), table);
        return DB.update(DBRoute.of("fias"), "delete from " + table + " where " + pkColumn + " = ?", pk);
    }

    private static String column(IDataEntityProperty p) {
        String alias = p.getAlias();
        return alias == null || alias.isEmpty() ? p.getName() : alias;
    }

    private static IDataEntityProperty propertyOfColumn(MainEntityType type, String column) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!p.isCollection() && column(p).equalsIgnoreCase(column)) {
                return p;
            }
        }
        return null;
    }

    /** The id property's column, else fid or id as the table has it. */
    private static String pkColumn(MainEntityType type, String table) {
        IDataEntityProperty id = type.getProperty(type.getPrimaryKeyName());
        if (id != null) {
            return column(id).toLowerCase(Locale.ROOT);
        }
        List<String> columns = DB.getColumnNames(DBRoute.of("fias"), table);
        for (String col : columns) {
            if ("fid".equalsIgnoreCase(col)) {
                return "fid";
            }
        }
        return "id";
    }
}
