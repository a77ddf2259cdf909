package example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.GaiKnowledgeBase;
import kd.ai.gai.GaiSKDataService;
import kd.ai.gai.GaiSKService;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.AppMetadataCache;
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
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.MemoryCube;
import kd.bos.olap.dataSources.OlapCubeStore;
import kd.bos.orm.MemoryStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bcm.BCMToFSAMsService;
import kd.fi.bcm.OlapDataQueryMsService;
import kd.fi.gl.BalanceService;
import kd.fi.pa.AfterSyncDataService;
import kd.fi.pa.DataAdjustDataService;
import kd.fi.pa.PATaskArrangeService;
import kd.macc.faf.industry.IndustryUtil;
import kd.macc.faf.servicehelper.ServiceFactory;

/**
 * The start's part for the app's services beyond a plain call: the metadata their entities need (base data, tables),
 * an upgrade plug-in run as the upgrade framework runs it, other apps' services served to every run, the service calls
 * of a run in order, and the run-file values a service call or a stored row needs (dates, sets, arrays, ints, rows,
 * earlier results).
 */
final class ServiceRun {

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

    /** The FI-PA stand-ins served to this run, whose notices the start prints. */
    private static DataAdjustDataService dataAdjust;
    private static AfterSyncDataService afterSync;
    private static PATaskArrangeService taskArrange;

    /** What the service calls of this run returned, in order (for {"$result": [n, key...]}). */
    private static final List<Object> RESULTS = new ArrayList<>();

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

    /**
     * Other apps' microservices, served to every run as the platform's dispatch serves them: the stand-ins in stubs/
     * (FI-PA, the general ledger, BCM, the AI knowledge base), new for each run; "daas": {"query": [records]} what the DAAS
     * client answers from, "olapCubes": {"catalog": {"dimensions": [...], "measures": [...], "cells": [{dimension: member,
     * measure: value}]}} the cubes the OLAP server holds (a consolidation model's cube under the model's number).
     */
    static void serveOtherApps(JSONObject run) {
        dataAdjust = new DataAdjustDataService();
        afterSync = new AfterSyncDataService();
        taskArrange = new PATaskArrangeService();
        DispatchServiceHelper.registerService("fi", "pa", "DataAdjustDataService", dataAdjust);
        DispatchServiceHelper.registerService("fi", "pa", "AfterSyncDataService", afterSync);
        DispatchServiceHelper.registerService("fi", "pa", "PATaskArrangeService", taskArrange);
        DispatchServiceHelper.registerService("fi", "gl", "BalanceService", new BalanceService());
        DispatchServiceHelper.registerService("fi", "bcm", "OlapDataQueryMsService", new OlapDataQueryMsService());
        DispatchServiceHelper.registerService("fi", "bcm", "BCMToFSAMsService", new BCMToFSAMsService());
        DispatchServiceHelper.registerService("ai", "gai", "GaiSKService", new GaiSKService());
        DispatchServiceHelper.registerService("ai", "gai", "GaiSKDataService", new GaiSKDataService());
        GaiKnowledgeBase.clear();
        IndustryUtil.clear();
        JSONObject daas = run.getJSONObject("daas");
        if (daas != null) {
            daas.keySet().forEach(query -> daas.getJSONArray(query).forEach(r -> IndustryUtil.register(query, (JSONObject) r)));
        }
        OlapCubeStore.clear();
        JSONObject cubes = run.getJSONObject("olapCubes");
        for (String catalog : cubes == null ? List.<String>of() : cubes.keySet()) {
            JSONObject cube = cubes.getJSONObject(catalog);
            MemoryCube memoryCube = OlapCubeStore.createCube(catalog, cube.getJSONArray("dimensions").toJavaList(String.class),
                    cube.getJSONArray("measures").toJavaList(String.class));
            cube.getJSONArray("cells").forEach(cell -> memoryCube.addCell((JSONObject) cell));
        }
    }

    /** "appParams": {"app number": {"key": value}}: the apps' parameters, as set in the platform's app settings. */
    static void appParams(JSONObject params) {
        if (params != null) {
            params.keySet().forEach(app -> params.getJSONObject(app).forEach((key, v) ->
                    SystemParamServiceHelper.saveAppParameter(AppMetadataCache.getAppInfo(app).getId(), key, v)));
        }
    }

    /** What the FI-PA stand-ins were told in this run, one line each. */
    static void printNotices(StringBuilder out) {
        dataAdjust.getFetched().forEach(n -> out.append("fi/pa DataAdjustDataService.fetchDataPostProcess").append(JSON.toJSONString(n)).append('\n'));
        afterSync.getUpdates().forEach(n -> out.append("fi/pa AfterSyncDataService.updateExecParent").append(JSON.toJSONString(n)).append('\n'));
        taskArrange.getNotices().forEach(n -> out.append("fi/pa PATaskArrangeService").append(JSON.toJSONString(n)).append('\n'));
    }

    /**
     * "service": one call or an array of calls, made in order in this process: {"name", "method", "args"} calls one of
     * the app's microservices through the platform's dispatch; {"class", "method", "args"} a public static entry of the
     * app that no code calls (J46). An argument {"$result": [n, key...]} is what call n returned (the value under those
     * keys). Work a call leaves running is waited for; a business exception is shown as its message; "show" names tables
     * to print after the call.
     */
    static void services(Object calls, Start.Outcome outcome) {
        RESULTS.clear();
        for (Object call : calls instanceof JSONArray ? (JSONArray) calls : List.of(calls)) {
            JSONObject json = (JSONObject) call;
            String name = json.containsKey("class") ? json.getString("class") : json.getString("name");
            JSONArray args = json.getJSONArray("args");
            Object[] params = new Object[args == null ? 0 : args.size()];
            for (int i = 0; i < params.length; i++) {
                params[i] = Start.argument(args.get(i));
            }
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            outcome.printed.append("service ").append(name).append('.').append(json.getString("method")).append(": ");
            try {
                outcome.result = json.containsKey("class") ? callStatic(name, json.getString("method"), params)
                        : DispatchServiceHelper.invokeBizService("macc", "faf", name, json.getString("method"), params);
                outcome.printed.append(JSON.toJSONString(printable(outcome.result))).append('\n');
            } catch (KDBizException e) {
                outcome.result = null;
                outcome.printed.append("message: ").append(e.getMessage()).append('\n');
            }
            RESULTS.add(outcome.result);
            awaitWork(before);
            JSONArray show = json.getJSONArray("show");
            for (Object table : show == null ? new JSONArray() : show) {
                printTable("fias", (String) table, outcome.printed);
            }
        }
    }

    private static Object callStatic(String className, String methodName, Object[] params) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
            throw new IllegalArgumentException("no public method " + methodName + " of " + className + " for " + params.length + " arguments");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits (a minute at most) while a thread the call started has yet to run or still runs the app's code (an idle pool
     * worker does not).
     */
    private static void awaitWork(Set<Thread> before) {
        for (int i = 0; i < 1200 && working(before); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean working(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            ThreadGroup group = thread.getKey().getThreadGroup();
            if (!before.contains(thread.getKey()) && group != null && !"system".equals(group.getName())) {
                if (thread.getValue().length == 0) {
                    return true; // started, not yet running
                }
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("kd.macc.faf.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A run-file value: "yyyy-MM-dd" is a date, {"$set": [...]} a set, {"$array": [...]} an Object[], {"$int": n} an int,
     * {"$row": [entity, id]} that stored row, {"$result": [n, key...]} what the run's service call n returned; anything
     * else is left as it is.
     */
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
            if (wrapped.containsKey("$row")) {
                JSONArray row = wrapped.getJSONArray("$row");
                return MemoryStore.get().load(row.getString(0), row.getLong(1));
            }
            if (wrapped.containsKey("$result")) {
                JSONArray path = wrapped.getJSONArray("$result");
                Object result = RESULTS.get(path.getIntValue(0));
                for (Object key : path.subList(1, path.size())) {
                    result = ((Map<?, ?>) result).get(key);
                }
                return result;
            }
        }
        return whole(v);
    }

    /** A result as it is printed: an algo Row as its values by its rowMeta's field names, a list item by item. */
    private static Object printable(Object result) {
        if (result instanceof List) {
            return ((List<?>) result).stream().map(ServiceRun::printable).toList();
        }
        if (!(result instanceof AbstractRow)) {
            return result;
        }
        String[] names = ((AbstractRow) result).getRowMeta().getFieldNames();
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            values.put(names[i], ((AbstractRow) result).get(i));
        }
        return values;
    }

    /** {"$int": n} is an int (for a plug-in that reads an Integer); anything else is left as it is. */
    static Object whole(Object v) {
        return v instanceof JSONObject && ((JSONObject) v).size() == 1 && ((JSONObject) v).containsKey("$int")
                ? ((JSONObject) v).getInteger("$int") : v;
    }

    private static List<Object> items(JSONArray array) {
        List<Object> items = new ArrayList<>();
        for (Object item : array) {
            items.add(item instanceof Integer ? (Object) ((Integer) item).longValue() : value(item));
        }
        return items;
    }
}
