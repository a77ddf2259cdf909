package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.faf.export.sys.AnalysisSystemExportBuilder;
import kd.macc.faf.export.sys.AnalysisSystemImportParser;

/**
 * The start: does the host's part for one run file (see README) and prints what came back.
 */
public class Start {

    /** What one run gave back: the result object, the stored rows that changed, and the printed report. */
    public static class Outcome {
        public Object result;
        public final Map<String, List<DynamicObject>> changed = new LinkedHashMap<>();
        public final StringBuilder printed = new StringBuilder();

        public List<DynamicObject> changed(String entity) {
            return changed.getOrDefault(entity, new ArrayList<>());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Start RUN_FILE.json");
            System.exit(2);
        }
        Outcome outcome = run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.print(outcome.printed);
    }

    public static Outcome run(String runFile) {
        JSONObject run = JSON.parseObject(runFile, Feature.OrderedField);
        MemoryStore.get().clear();
        OperationServiceHelper.clearRegistry();
        JSONObject context = run.getJSONObject("context");
        RequestContext ctx = new RequestContext();
        if (context != null) {
            ctx.setCurrUserId(context.getLongValue("userId"));
            ctx.setOrgId(context.getLongValue("orgId"));
        }
        RequestContext.set(ctx);
        ServiceRun.serveOtherApps(run);
        JSONObject fields = run.getJSONObject("fields");
        if (fields != null) {
            for (String entity : fields.keySet()) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
                JSONObject names = fields.getJSONObject(entity);
                for (String field : names.keySet()) {
                    type.registerSimple(field, null);
                    ((DynamicProperty) type.getProperty(field)).setDisplayName(new LocaleString(names.getString(field)));
                }
            }
        }
        ServiceRun.metadata(run);
        JSONObject rows = run.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    MemoryStore.get().save(entity, toDynamicObject(entity, (JSONObject) row));
                }
            }
        }
        ServiceRun.appParams(run.getJSONObject("appParams"));
        JSONObject register = run.getJSONObject("register");
        if (register != null) {
            for (String key : register.keySet()) {
                int dot = key.lastIndexOf('.');
                for (Object className : register.getJSONArray(key)) {
                    OperationServiceHelper.register(key.substring(0, dot), key.substring(dot + 1), (String) className);
                }
            }
        }
        Outcome outcome = new Outcome();
        if (run.containsKey("export") && run.containsKey("form")) {
            FormRun.run((JSONObject) run.remove("form"), outcome); // the form makes part of what is exported
        }
        if (run.containsKey("export")) {
            runExport(run.getJSONObject("export"), outcome);
        }
        JSONArray emptied = run.containsKey("import") ? run.getJSONObject("import").getJSONArray("empty") : null;
        if (emptied != null) {
            for (Object entity : emptied) {
                new ArrayList<>(MemoryStore.get().rows((String) entity).keySet()).forEach(pk -> MemoryStore.get().delete((String) entity, pk));
            }
        }
        Map<String, Map<Object, DynamicObject>> before = MemoryStore.get().snapshot();
        if (run.containsKey("import")) {
            runImport(run.getJSONObject("import"), outcome);
        }
        if (run.containsKey("batchImport")) {
            runBatchImport(run.getJSONObject("batchImport"), outcome);
        }
        if (run.containsKey("operation")) {
            runOperation(run.getJSONObject("operation"), outcome);
        }
        if (run.containsKey("service")) {
            ServiceRun.services(run.get("service"), outcome);
        }
        if (run.containsKey("upgrade")) {
            ServiceRun.upgrade(run.getJSONObject("upgrade"), outcome);
        }
        if (run.containsKey("form")) {
            FormRun.run(run.getJSONObject("form"), outcome);
        }
        if (run.containsKey("thenForm")) {
            FormRun.run(run.getJSONObject("thenForm"), outcome);
        }
        if (run.containsKey("task")) {
            runTask(run.getJSONObject("task"), outcome);
        }
        if (run.containsKey("report")) {
            ReportRun.run(run.getJSONObject("report"), outcome);
        }
        ServiceRun.printNotices(outcome.printed);
        printChanges(before, outcome);
        return outcome;
    }

    private static void runOperation(JSONObject op, Outcome outcome) {
        String entity = op.getString("entity");
        String key = op.getString("key");
        OperateOption option = OperateOption.create();
        JSONObject options = op.getJSONObject("option");
        if (options != null) {
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        JSONArray data = op.getJSONArray("data");
        DynamicObject[] dataEntities = new DynamicObject[data.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = toDynamicObject(entity, data.getJSONObject(i));
        }
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, dataEntities, option);
        outcome.result = result;
        StringBuilder out = outcome.printed;
        out.append("operation ").append(key).append(" on ").append(entity).append(": ")
                .append(result.isSuccess() ? "success" : "failed").append('\n');
        if (result.getMessage() != null) {
            out.append("  message: ").append(result.getMessage()).append('\n');
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (!info.getMessage().equals(result.getMessage())) {
                out.append("  error: ").append(info).append('\n');
            }
        }
        if (result.isSuccess()) {
            out.append("  saved ids: ").append(result.getSuccessPkIds()).append('\n');
        }
        if (result.getInteractionContext() != null && !result.getInteractionContext().getCustShowParameter().isEmpty()) {
            out.append("  returned to the form: ").append(result.getInteractionContext().getCustShowParameter()).append('\n');
        }
    }

    /**
     * J14, the batch-import framework's part: hands the bills read from a file to the form's import plug-in, waits for
     * the work it left running on the model (its model lock) to end, and prints the rows of the tables in "show".
     */
    private static void runBatchImport(JSONObject imports, Outcome outcome) {
        List<ImportBillData> bills = new ArrayList<>();
        JSONArray rows = imports.getJSONArray("bills");
        for (int i = 0; i < rows.size(); i++) {
            bills.add(new ImportBillData(i + 1, rows.getJSONObject(i)));
        }
        ImportContext ctx = new ImportContext(imports.getString("entity"), bills);
        BatchImportPlugin plugin = TypesContainer.createInstance(imports.getString("plugin"));
        try {
            plugin.execute(ctx);
            for (int i = 0; i < 200 && !DLock.getAllLockInfo().isEmpty(); i++) {
                Thread.sleep(50);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        outcome.result = ctx;
        outcome.printed.append("batch import ").append(bills.size()).append(" bills into ").append(ctx.getBillFormId())
                .append(": progress ").append(ctx.getProgress()).append(ctx.getError() == null ? "" : ", error " + ctx.getError())
                .append('\n');
        JSONArray show = imports.getJSONArray("show");
        for (Object table : show == null ? new JSONArray() : show) {
            ServiceRun.printTable("fias", (String) table, outcome.printed);
        }
    }

    /** J3, the export button's part: writes a stored analysis system to a .dts file. */
    private static void runExport(JSONObject export, Outcome outcome) {
        AnalysisSystemExportBuilder builder = new AnalysisSystemExportBuilder(value(export.get("system")));
        String text = builder.build();
        String file = export.getString("file") != null ? export.getString("file") : builder.getExportFileName();
        try {
            Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        outcome.result = text;
        outcome.printed.append("exported ").append(builder.getExportFileName()).append(" to ").append(file)
                .append(": ").append(text.split("\r\n").length).append(" lines\n");
    }

    /** J3, the import button's part: uploads a .dts file and saves what it holds ("empty": entities emptied first, as in another environment). */
    private static void runImport(JSONObject imports, Outcome outcome) {
        String url;
        try (InputStream in = Files.newInputStream(Paths.get(imports.getString("file")))) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(imports.getString("file"), in, 600);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        OperationResult result = AnalysisSystemImportParser.create(url).executeSave();
        outcome.result = result;
        outcome.printed.append("import ").append(imports.getString("file")).append(": ")
                .append(result.isSuccess() ? "success" : "failed").append('\n');
        if (result.getMessage() != null) {
            outcome.printed.append("  message: ").append(result.getMessage()).append('\n');
        }
    }

    /** A schedule task as the platform's job dispatcher runs it: {"class": ..., "params": {...}} (values as service arguments). */
    private static void runTask(JSONObject task, Outcome outcome) {
        Map<String, Object> params = new LinkedHashMap<>();
        JSONObject json = task.getJSONObject("params");
        if (json != null) {
            json.forEach((k, v) -> params.put(k, argument(v)));
        }
        AbstractTask job = TypesContainer.createInstance(task.getString("class"));
        outcome.result = job;
        try {
            job.execute(RequestContext.get(), params);
            outcome.printed.append("task ").append(task.getString("class")).append(": done\n");
        } catch (KDException e) {
            outcome.printed.append("task ").append(task.getString("class")).append(": failed: ").append(e.getMessage()).append('\n');
        }
    }

    /** JSON to a service argument: whole numbers are longs, arrays lists, objects maps (numeric keys as longs). */
    static Object argument(Object v) {
        v = value(v);
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(item -> list.add(argument(item)));
            return list;
        }
        if (v instanceof JSONObject) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, item) -> map.put(k.matches("-?\\d+") ? (Object) Long.valueOf(k) : k, argument(item)));
            return map;
        }
        return v;
    }

    private static void printChanges(Map<String, Map<Object, DynamicObject>> before, Outcome outcome) {
        StringBuilder out = outcome.printed;
        for (String entity : MemoryStore.get().entities()) {
            Map<Object, DynamicObject> old = before.getOrDefault(entity, new LinkedHashMap<>());
            for (Map.Entry<Object, DynamicObject> row : MemoryStore.get().rows(entity).entrySet()) {
                DynamicObject was = old.get(row.getKey());
                String now = format(row.getValue());
                if (was == null || !format(was).equals(now)) {
                    outcome.changed.computeIfAbsent(entity, k -> new ArrayList<>()).add(row.getValue());
                    out.append(was == null ? "  + " : "  ~ ").append(entity).append(' ').append(now).append('\n');
                }
            }
            for (Object pk : old.keySet()) {
                if (!MemoryStore.get().rows(entity).containsKey(pk)) {
                    out.append("  - ").append(entity).append(' ').append(format(old.get(pk))).append('\n');
                }
            }
        }
    }

    /** A nested object is a reference (the stored row when its id is known) or, in an array, an entry row. */
    static DynamicObject toDynamicObject(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(row, json);
        Object pk = row.getPkValue();
        row.getDataEntityState().setFromDatabase(pk != null && MemoryStore.get().load(entity, pk) != null);
        return row;
    }

    private static void fill(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection entry = row.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    fill(entry.addNew(), (JSONObject) item);
                }
            } else if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                DynamicObject stored = ref.containsKey("id") ? MemoryStore.get().findById(value(ref.get("id"))) : null;
                if (stored == null) {
                    stored = new DynamicObject(new DynamicObjectType(e.getKey()));
                    fill(stored, ref);
                }
                row.set(e.getKey(), stored);
            } else {
                row.set(e.getKey(), value(v));
            }
        }
    }

    private static Object value(Object v) {
        return v instanceof Integer ? (Object) ((Integer) v).longValue() : ServiceRun.value(v);
    }

    static String format(Object v) {
        if (v instanceof DynamicObject) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                Object value = e.getValue();
                sb.append(e.getKey()).append('=').append(value instanceof DynamicObject
                        ? String.valueOf(((DynamicObject) value).getPkValue()) : format(value));
            }
            return sb.append('}').toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> items.add(format(r)));
            return items.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        return String.valueOf(v);
    }
}
