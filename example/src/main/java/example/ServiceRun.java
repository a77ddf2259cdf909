package example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.macc.faf.servicehelper.ServiceFactory;

/**
 * The start's part for the app's services beyond a plain call: the metadata their entities need (base data, tables),
 * an upgrade plug-in run as the upgrade framework runs it, and the run-file values a service call or a stored row needs
 * (dates, sets, arrays).
 */
final class ServiceRun {

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

    private ServiceRun() {
    }

    /**
     * What the platform's metadata says of the run's entities, before their rows are stored: "sql": [statements] creates
     * tables; "entities": {"number": {"basedata": true, "table": "t_x", "columns": {"field": "fcolumn", ...}}} declares an
     * entity as base data and / or keeps its rows in that table, each field in its column.
     */
    static void metadata(JSONObject run) {
        JSONArray sql = run.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                DB.execute(DBRoute.of("fias"), (String) statement);
            }
        }
        JSONObject entities = run.getJSONObject("entities");
        if (entities == null) {
            return;
        }
        for (String entity : entities.keySet()) {
            JSONObject meta = entities.getJSONObject(entity);
            MainEntityType type = meta.getBooleanValue("basedata") ? new BasedataEntityType(entity) : EntityMetadataCache.getDataEntityType(entity);
            JSONObject columns = meta.getJSONObject("columns");
            if (columns != null) {
                for (String field : columns.keySet()) {
                    type.registerSimple(field, null);
                    type.getProperty(field).setAlias(columns.getString(field));
                }
            }
            if (meta.containsKey("table")) {
                type.setAlias(meta.getString("table"));
            }
            EntityMetadataCache.putDataEntityType(type);
        }
    }

    /**
     * "upgrade": {"name": "CheckPeriodUpgradeService", "ver": "1.0", "iteration": "1", "dbKey": "fias", "sqlFileName": "...", "sql": [...],
     * "show": [tables]}:
     * runs the upgrade's SQL statements, then hands the plug-in (found through the app's ServiceFactory) what the upgrade
     * framework hands it after them; prints its result and the rows of the tables named in "show".
     */
    static void upgrade(JSONObject upgrade, Start.Outcome outcome) {
        String dbKey = upgrade.getString("dbKey");
        JSONArray sql = upgrade.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                DB.execute(DBRoute.of(dbKey), (String) statement);
            }
        }
        String name = upgrade.getString("name");
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService(name);
        UpgradeResult result = service.afterExecuteSqlWithResult(upgrade.getString("ver"), upgrade.getString("iteration"), dbKey,
                upgrade.getString("sqlFileName"));
        outcome.result = result;
        outcome.printed.append("upgrade ").append(name).append(": ").append(result.isSuccess() ? "success" : "failed").append('\n');
        if (result.getErrorInfo() != null) {
            outcome.printed.append("  error: ").append(result.getErrorInfo()).append('\n');
        }
        outcome.printed.append("  log: ").append(result.getLog()).append('\n');
        JSONArray show = upgrade.getJSONArray("show");
        if (show != null) {
            for (Object table : show) {
                printTable(dbKey, (String) table, outcome.printed);
            }
        }
    }

    /** The rows of a table the upgrade wrote, one line each. */
    private static void printTable(String dbKey, String table, StringBuilder out) {
        DB.query(DBRoute.of(dbKey), "select * from " + table, (ResultSetHandler<Void>) rs -> {
            while (rs.next()) {
                StringBuilder row = new StringBuilder("{");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? ", " : "").append(rs.getMetaData().getColumnLabel(i)).append('=').append(Start.format(rs.getObject(i)));
                }
                out.append("  ").append(table).append(' ').append(row).append("}\n");
            }
            return null;
        });
    }

    /** A run-file value: "yyyy-MM-dd" is a date, {"$set": [...]} a set, {"$array": [...]} an Object[]; anything else is left as it is. */
    static Object value(Object v) {
        if (v instanceof String && ((String) v).matches(DATE)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (v instanceof JSONObject && ((JSONObject) v).size() == 1) {
            JSONObject wrapped = (JSONObject) v;
            if (wrapped.containsKey("$set")) {
                return new LinkedHashSet<>(items(wrapped.getJSONArray("$set")));
            }
            if (wrapped.containsKey("$array")) {
                return items(wrapped.getJSONArray("$array")).toArray();
            }
        }
        return v;
    }

    private static List<Object> items(JSONArray array) {
        List<Object> items = new ArrayList<>();
        for (Object item : array) {
            items.add(item instanceof Integer ? (Object) ((Integer) item).longValue() : value(item));
        }
        return items;
    }
}
