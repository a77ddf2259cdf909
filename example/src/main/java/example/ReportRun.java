package example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;

/**
 * The host's part for a report form of a run file (key "report", see README): opens the report view with its report
 * form plug-ins, sets the filter values, runs the list-data plug-in's query (by batches when it asks so), prints the
 * columns and the DataSet's rows, and plays hyperlink clicks on them.
 */
public class ReportRun {

    public static void run(JSONObject report, Start.Outcome outcome) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(report.getString("formId"));
        parameter.setAppId(report.getString("appId"));
        parameter.setLinkQuery(report.getBooleanValue("linkQuery"));
        JSONObject params = report.getJSONObject("customParams");
        if (params != null) {
            params.forEach((k, v) -> parameter.setCustomParam(k, v instanceof Integer ? ((Integer) v).longValue() : v));
        }
        JSONObject queryParams = report.getJSONObject("queryParams");
        if (queryParams != null) {
            parameter.setQueryParam(queryParam(queryParams));
        }
        outcome.result = run(report, parameter, outcome.printed, "", null);
    }

    /**
     * "queryParams": {"name": value}: the query parameter the report is opened with (as a form opening it sets it),
     * its custom parameters; an object or array value is handed over as its JSON text.
     */
    private static ReportQueryParam queryParam(JSONObject queryParams) {
        ReportQueryParam param = new ReportQueryParam();
        queryParams.forEach((k, v) -> param.getCustomParam().put(k,
                v instanceof JSONObject || v instanceof JSONArray ? com.alibaba.fastjson.JSON.toJSONString(v) : value(v)));
        return param;
    }

    /** Opens the report with the show parameter, under the parent view when one is given (set before it opens), and plays its
     * actions on it (none when its opening was refused). */
    private static ReportView run(JSONObject report, ReportShowParameter parameter, StringBuilder out, String indent,
                                  ReportView parent) {
        String formId = parameter.getFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        JSONObject basedata = report.getJSONObject("basedata");
        if (basedata != null) {
            basedata.keySet().forEach(key -> FormRun.declareBasedata(type, key, basedata.getString(key)));
        }
        JSONObject dates = report.getJSONObject("dates");
        if (dates != null) {
            dates.keySet().forEach(entity -> declareDates(entity, dates.getJSONArray(entity)));
        }
        JSONObject multi = report.getJSONObject("mulBasedata");
        if (multi != null) {
            multi.keySet().forEach(path -> declareMulBasedata(path, multi.getString(path)));
        }
        JSONObject data = report.getJSONObject("data");
        DynamicObject filter = data == null ? new DynamicObject(type) : Start.toDynamicObject(formId, data);
        new ArrayList<>(filter.getValues().entrySet()).forEach(e -> filter.set(e.getKey(), date(e.getValue())));
        FormDataModel model = new FormDataModel(type, filter);
        picked(model);
        ReportView view = new ReportView(parameter, model);
        if (report.containsKey("parent")) {
            view.setParentView(FormRun.parent(report.getJSONObject("parent"), out));
        }
        if (parent != null) {
            view.setParentView(parent);
        }
        view.addControl(new FilterGrid());
        if (basedata != null) {
            basedata.keySet().forEach(key -> view.addControl(FormRun.basedataEdit(key, basedata.getString(key))));
        }
        JSONObject controls = report.getJSONObject("controls");
        if (controls != null) {
            controls.keySet().forEach(key -> view.addControl(FormRun.control(key, controls.getString(key))));
        }
        JSONArray plugins = report.getJSONArray("plugins");
        for (Object className : plugins == null ? new JSONArray() : plugins) {
            view.addPlugin(TypesContainer.createInstance((String) className));
        }
        String listPluginName = report.getString("listPlugin");
        List<AbstractReportColumn> columns = new ArrayList<>();
        view.setQuery(param -> query(listPluginName, param, columns));
        out.append(indent).append("report ").append(formId).append(" with ").append(plugins).append(" and ")
                .append(listPluginName).append('\n');
        int[] printed = {0};
        if (!open(report, view, out, indent)) {
            return view;
        }
        print(view, out, printed, indent);
        if (view.getQueryParam() != null && view.getQueryParam().getFilter() != null && !view.getRows().isEmpty()) {
            printRows(view, columns, out, indent);
        }
        JSONArray actions = report.getJSONArray("actions");
        for (Object a : actions == null ? new JSONArray() : actions) {
            List<DynamicObject> shown = view.getRows();
            String line = null;
            try {
                line = act((JSONObject) a, view, columns, out, indent);
            } catch (kd.bos.exception.KDBizException e) {
                view.showMessage(e.getMessage()); // the platform shows a business exception's message
            }
            print(view, out, printed, indent);
            if (!((JSONObject) a).containsKey("query") && !shown.equals(view.getRows())) {
                printRows(view, columns, out, indent); // the plug-in refreshed the report
            }
            if (line != null) {
                out.append(indent).append("  ").append(line).append('\n');
            }
        }
        return view;
    }

    /** The host's open events; false when a plug-in cancelled the opening (the licence check). */
    private static boolean open(JSONObject report, ReportView view, StringBuilder out, String indent) {
        List<AbstractFormPlugin> plugins = new ArrayList<>(view.getPlugins());
        PreOpenFormEventArgs pre = FormRun.preOpen(plugins, view.getFormShowParameter(),
                report.getBooleanValue("behindLicenceCheck"));
        if (pre.isCancel()) {
            out.append(indent).append("  open refused: ").append(pre.getCancelMessage()).append('\n');
            return false;
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(view)));
        EventObject e = new EventObject(view);
        plugins.forEach(p -> p.afterCreateNewData(e));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        view.getModel().setDataChanged(false);
        out.append(indent).append("  opened\n");
        return true;
    }

    private static String act(JSONObject action, ReportView view, List<AbstractReportColumn> columns, StringBuilder out,
                              String indent) {
        int row = action.getIntValue("row");
        out.append(indent);
        if (action.containsKey("set")) {
            String field = action.getString("set");
            Object value = date(value(action.get("value")));
            out.append("> set ").append(field).append(action.containsKey("row") ? "[" + row + "]" : "").append(" = ")
                    .append(Start.format(value)).append('\n');
            if (action.containsKey("row")) {
                view.getModel().setValue(field, value, row);
            } else {
                view.getModel().setValue(field, value);
            }
        } else if (action.containsKey("query")) {
            out.append("> query\n");
            if (!view.search()) {
                return "query refused";
            }
            printRows(view, columns, out, indent);
        } else if (action.containsKey("hyperLink")) {
            String field = action.getString("hyperLink");
            out.append("> click link ").append(field).append(" on row ").append(row).append('\n');
            view.getReportList().hyperLinkClick(field, row);
        } else if (action.containsKey("click")) {
            out.append("> click ").append(action.getString("click")).append('\n');
            if (!view.click(action.getString("click"))) {
                return "click cancelled";
            }
        } else if (action.containsKey("itemClick")) {
            String toolbar = action.getString("toolbar") == null ? "toolbarap" : action.getString("toolbar");
            out.append("> itemClick ").append(toolbar).append('.').append(action.getString("itemClick")).append('\n');
            if (!view.itemClick(toolbar, action.getString("itemClick"), action.getString("operation"))) {
                return "item click cancelled";
            }
        } else if (action.containsKey("select")) {
            out.append("> select rows ").append(action.getJSONArray("select")).append('\n');
            int[] rows = action.getJSONArray("select").stream().mapToInt(o -> ((Number) o).intValue()).toArray();
            view.getReportList().selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        } else if (action.containsKey("confirm")) {
            out.append("> confirm ").append(action.getString("confirm")).append('\n');
            if (!view.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")))) {
                return "no confirm is open";
            }
        } else if (action.containsKey("openShown")) {
            return openShown(action, view, out, indent);
        } else if (action.containsKey("operation")) {
            String key = action.getString("operation");
            if (action.containsKey("type")) {
                view.setOperationType(key, action.getString("type"));
            }
            out.append("> operation ").append(key).append('\n');
            OperationResult result = view.invokeOperation(key);
            return (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null ? "" : ": " + result.getMessage());
        } else if (action.containsKey("qingLink")) {
            return qingLink(action, view, out);
        } else if (action.containsKey("openQing")) {
            return openQing(action, view, out, indent);
        } else {
            throw new IllegalArgumentException("unknown report action: " + action);
        }
        return null;
    }

    /**
     * {"openShown": formId, "plugins": [...], "listPlugin": ..., "actions": [...]}: the host opens the report the view
     * last asked to show with that form id, with its show parameter, and plays the actions on it.
     */
    private static String openShown(JSONObject action, ReportView view, StringBuilder out, String indent) {
        String formId = action.getString("openShown");
        out.append("> open shown ").append(formId).append('\n');
        ReportShowParameter shown = null;
        for (FormShowParameter p : view.getShownForms()) {
            if (p instanceof ReportShowParameter && formId.equals(p.getFormId())) {
                shown = (ReportShowParameter) p;
            }
        }
        if (shown == null) {
            return "the view showed no report " + formId;
        }
        run(action, shown, out, indent + "  ", view);
        return null;
    }

    /**
     * {"openQing": formId, "provider": className, "limit": n}: the host opens the light-analysis (Qing) page the view
     * last asked to show with that form id, or else the report's own Qing page, whose provider the host hands the
     * report's last query (setFilterParameter); the data provider gives the meta (columns), then the first n rows (Qing
     * counts rows from 1).
     */
    private static String openQing(JSONObject action, ReportView view, StringBuilder out, String indent) {
        String formId = action.getString("openQing");
        out.append("> open qing ").append(formId).append('\n');
        FormShowParameter shown = FormRun.lastShown(view, formId);
        boolean own = shown == null;
        if (own && view.getQueryParam() == null) {
            return "the view showed no form " + formId + " and ran no query";
        }
        if (own) {
            shown = new FormShowParameter();
            shown.setFormId(formId);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormView page = new FormView(shown, new FormDataModel(type, new DynamicObject(type)));
        page.setParentView(view);
        IQingDataProvider provider = TypesContainer.createInstance(action.getString("provider"));
        if (provider instanceof AbstractFormPlugin) {
            page.addPlugin((AbstractFormPlugin) provider);
        }
        if (own) {
            provider.setFilterParameter(SerializationUtils.serializeToBase64(view.getQueryParam()));
        }
        String pageId = page.getPageCache().getPageId();
        QingMeta meta = provider.getMeta(pageId);
        List<String> keys = new ArrayList<>();
        meta.getColumns().forEach(f -> keys.add(f.getKey() + "(" + (f.getName() == null ? "" : f.getName().getLocaleValue()) + ")"));
        out.append(indent).append("  qing columns ").append(keys).append('\n');
        QingData data = provider.getData(pageId, 1, action.containsKey("limit") ? action.getIntValue("limit") : 100);
        out.append(indent).append("  qing index ").append(data.getDataindex()).append('\n');
        for (Object[] row : data.getRows()) {
            List<String> values = new ArrayList<>();
            for (Object v : row) {
                values.add(Start.format(v));
            }
            out.append(indent).append("  qing row ").append(values).append('\n');
        }
        page.getRequests().forEach(r -> out.append(indent).append("  ").append(r).append('\n'));
        return null;
    }

    /**
     * {"qingLink": className, "params": {"name": value, ...}}: the user clicks a custom hyperlink of a Qing table shown in
     * the view; Qing hands the accessor its parameters (from initParams) with the clicked values, and the view.
     */
    private static String qingLink(JSONObject action, ReportView view, StringBuilder out) {
        out.append("> qing link ").append(action.getString("qingLink")).append(' ').append(action.get("params")).append('\n');
        CustomHyperLinkAccessor accessor = TypesContainer.createInstance(action.getString("qingLink"));
        Map<String, CustomHyperParam> params = accessor.initParams();
        JSONObject values = action.getJSONObject("params");
        for (Map.Entry<String, CustomHyperParam> e : params.entrySet()) {
            e.getValue().setValue(values.get(e.getKey()));
        }
        Map<String, Object> context = new HashMap<>();
        context.put("view", view);
        accessor.jump(params, context);
        return null;
    }

    /**
     * The host's query through the list-data plug-in: queryBatchBy first; when it gives the ids to batch by, query runs
     * once per batch of them, else once for all. The DataSet's rows become the report's rows.
     */
    private static DynamicObjectCollection query(String listPluginName, ReportQueryParam param,
                                                 List<AbstractReportColumn> columns) {
        AbstractReportListDataPlugin plugin = TypesContainer.createInstance(listPluginName);
        plugin.setQueryParam(param);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try {
            DataSet ids = plugin.queryBatchBy(param);
            ReportBatchQueryInfo batchInfo = (ReportBatchQueryInfo) param.byBatchInfo();
            if (ids == null || !batchInfo.isLargeData()) {
                read(plugin.query(param, null), rows);
            } else {
                List<Row> all = new ArrayList<>();
                ids.iterator().forEachRemaining(all::add);
                ids.close();
                int limit = Math.min(all.size(), batchInfo.getMaxRowCountCached());
                for (int from = 0; from < limit; from += batchInfo.getCountPerBatch()) {
                    batchInfo.setCurrentBatchRows(new ArrayList<>(all.subList(from,
                            Math.min(limit, from + batchInfo.getCountPerBatch()))));
                    read(plugin.query(param, null), rows);
                }
            }
            columns.clear();
            columns.addAll(plugin.getColumns(new ArrayList<>()));
        } catch (Throwable e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
        return rows;
    }

    private static void read(DataSet dataSet, DynamicObjectCollection rows) {
        if (dataSet == null) {
            return;
        }
        RowMeta meta = dataSet.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("reportrow");
        for (String name : meta.getFieldNames()) {
            type.registerSimple(name, null);
        }
        for (Iterator<Row> it = dataSet.iterator(); it.hasNext(); ) {
            Row r = it.next();
            DynamicObject row = new DynamicObject(type);
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], r.get(i));
            }
            rows.add(row);
        }
        dataSet.close();
    }

    private static void printRows(ReportView view, List<AbstractReportColumn> columns, StringBuilder out, String indent) {
        out.append(indent).append("  columns ").append(describe(columns)).append('\n');
        view.getRows().forEach(r -> out.append(indent).append("  row ").append(Start.format(r)).append('\n'));
    }

    private static String describe(List<AbstractReportColumn> columns) {
        List<String> items = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            String caption = column.getCaption() == null ? "" : column.getCaption().getLocaleValue();
            if (column instanceof ReportColumnGroup) {
                items.add(caption + describe(((ReportColumnGroup) column).getChildren()));
            } else if (column instanceof ReportColumn) {
                ReportColumn c = (ReportColumn) column;
                items.add(c.getFieldKey() + "(" + caption + ")" + (c.isHyperlink() ? "*" : "") + (c.isHide() ? " hidden" : ""));
            }
        }
        return items.toString();
    }

    /**
     * A multi-select field of the report's "data" given as [{"id": ...}, ...]: the rows picked in it, held as the field
     * holds them (their "fbasedataid").
     */
    private static void picked(FormDataModel model) {
        model.beginInit();
        for (IDataEntityProperty p : new ArrayList<>(model.getDataEntityType().getProperties())) {
            Object v = model.getValue(p.getName());
            if (p instanceof MulBasedataProp && v instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v).stream().allMatch(r -> r.get("fbasedataid") == null)) {
                model.setValue(p.getName(), ((DynamicObjectCollection) v).stream().map(DynamicObject::getPkValue).toArray());
            }
        }
        model.endInit();
    }

    /** "dates": {"entity": ["field", ...]}: date fields of stored rows, as the entity's metadata declares them. */
    private static void declareDates(String entity, JSONArray fields) {
        for (DynamicObject row : new ArrayList<>(MemoryStore.get().rows(entity).values())) {
            fields.forEach(f -> row.set((String) f, date(row.get((String) f))));
            MemoryStore.get().save(entity, row);
        }
    }

    /**
     * "mulBasedata": {"entity.entry.field": "base entity"}: a multi-select reference field of stored rows' entry, as the
     * entity's metadata declares it; its rows ({"fbasedataid": id}) are kept.
     */
    private static void declareMulBasedata(String path, String baseEntity) {
        String[] parts = path.split("\\.");
        for (DynamicObject row : new ArrayList<>(MemoryStore.get().rows(parts[0]).values())) {
            for (DynamicObject entryRow : row.getDynamicObjectCollection(parts[1])) {
                DynamicObjectType entryType = entryRow.getDynamicObjectType();
                DynamicObjectCollection old = entryRow.getDynamicObjectCollection(parts[2]);
                if (!(entryType.getProperties().get(parts[2]) instanceof MulBasedataProp)) {
                    ServiceRun.declare(entryType, parts[2], "mulbasedata:" + baseEntity);
                }
                entryRow.getValues().remove(parts[2]);
                DynamicObjectCollection now = entryRow.getDynamicObjectCollection(parts[2]);
                for (DynamicObject item : old) {
                    Object ref = item.get("fbasedataid");
                    Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
                    now.addNew().set("fbasedataid", MemoryStore.get().load(baseEntity, id));
                }
            }
            MemoryStore.get().save(parts[0], row);
        }
    }

    /** A yyyy-MM-dd text as a date (the value of a date field). */
    private static Object date(Object v) {
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    /** A value of the run file: a reference {"id": ...} is the stored row, a list of them a list of rows. */
    private static Object value(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("id")) {
            DynamicObject stored = MemoryStore.get().findById(value(((JSONObject) v).get("id")));
            return stored != null ? stored : ((JSONObject) v).get("id");
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(item -> list.add(value(item)));
            return list;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    private static void print(ReportView view, StringBuilder out, int[] printed, String indent) {
        List<String> requests = view.getRequests();
        for (; printed[0] < requests.size(); printed[0]++) {
            if (!requests.get(printed[0]).startsWith("updateView")) {
                out.append(indent).append("  ").append(requests.get(printed[0])).append('\n');
            }
        }
    }
}
