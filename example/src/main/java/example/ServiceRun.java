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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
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
     * tables; "entities": {"number": {"basedata": true, "table": "t_x", "columns": {"field": "fcolumn", ...}, "props":
     * {"field": "type", ...}}} declares an entity as base data and / or keeps its rows in that table, each field in its
     * column, and types its fields (see declare).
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
            JSONObject props = meta.getJSONObject("props");
            if (props != null) {
                props.keySet().forEach(field -> declare(type, field, props.getString(field)));
            }
            if (meta.containsKey("table")) {
                type.setAlias(meta.getString("table"));
            }
            EntityMetadataCache.putDataEntityType(type);
        }
    }

    /**
     * Declares a field ("field" or "entry.field") of the entity as the form's metadata types it: int, decimal, text,
     * multilang, basedata:entity, mulbasedata:entity or combo:value=name,value=name.
     */
    static void declare(DynamicObjectType type, String key, String kind) {
        int dot = key.indexOf('.');
        DynamicObjectType owner = dot < 0 ? type : type.entryType(key.substring(0, dot));
        String field = key.substring(dot + 1);
        String[] parts = kind.split(":", 2);
        DynamicProperty prop;
        switch (parts[0]) {
            case "int":
                prop = new IntegerProp(field);
                break;
            case "decimal":
                prop = new DecimalProp(field);
                break;
            case "text":
                prop = new TextProp(field);
                break;
            case "multilang":
                prop = new MuliLangTextProp(field);
                break;
            case "basedata":
                prop = new BasedataProp(field, EntityMetadataCache.getDataEntityType(parts[1]));
                ((BasedataProp) prop).setBaseEntityId(parts[1]);
                break;
            case "mulbasedata":
                DynamicObjectType item = new DynamicObjectType(field);
                BasedataProp ref = new BasedataProp("fbasedataid", EntityMetadataCache.getDataEntityType(parts[1]));
                ref.setBaseEntityId(parts[1]);
                item.addProperty(ref);
                prop = new MulBasedataProp(field, item);
                ((MulBasedataProp) prop).setBaseEntityId(parts[1]);
                break;
            case "combo":
            case "itemclasstype":
                List<ValueMapItem> items = new ArrayList<>();
                for (String item2 : parts[1].split(",")) {
                    String[] pair = item2.split("=", 2);
                    items.add(new ValueMapItem(null, pair[0], new LocaleString(pair[1])));
                }
                prop = "combo".equals(parts[0]) ? new ComboProp(field) : new ItemClassTypeProp(field);
                ((ComboProp) prop).setComboItems(items);
                break;
            default:
                throw new IllegalArgumentException("a field's type is int, decimal, text, multilang, basedata:x, mulbasedata:x, combo:v=n,... or itemclasstype:v=n,...: " + kind);
        }
        IDataEntityProperty old = owner.getProperties().get(field);
        if (old != null) {
            prop.setDisplayName(old.getDisplayName());
            owner.getProperties().remove(old);
        }
        owner.addProperty(prop);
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

    /** The rows of a table the upgrade (or an import) wrote, one line each. */
    static void printTable(String dbKey, String table, StringBuilder out) {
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
