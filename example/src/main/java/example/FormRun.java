package example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TreeModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.macc.faf.util.LicenseUtil;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * The host's part for a form, list, bill or report of a run file (key "form", see README): opens the view with its
 * plug-ins, plays the user's actions on it, and prints what the view was asked to show and the model's values.
 */
public class FormRun {

    private static final Map<String, Supplier<Control>> CONTROL_TYPES = Map.ofEntries(Map.entry("Button", Button::new),
            Map.entry("Label", Label::new), Map.entry("Html", Html::new), Map.entry("Search", Search::new),
            Map.entry("ProgressBar", ProgressBar::new), Map.entry("EntryGrid", EntryGrid::new),
            Map.entry("CardEntry", CardEntry::new), Map.entry("TextEdit", TextEdit::new),
            Map.entry("ComboEdit", ComboEdit::new), Map.entry("Toolbar", Toolbar::new),
            Map.entry("FilterGrid", FilterGrid::new), Map.entry("ItemClassTypeEdit", ItemClassTypeEdit::new),
            Map.entry("ItemClassEdit", ItemClassEdit::new));

    public static void run(JSONObject form, Start.Outcome outcome) {
        StringBuilder out = outcome.printed;
        String kind = form.getString("kind") == null ? "form" : form.getString("kind");
        String formId = form.getString("formId");
        String entity = form.getString("entity") == null ? formId : form.getString("entity");
        FormShowParameter parameter = showParameter(kind, form, entity);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject basedata = form.getJSONObject("basedata");
        if (basedata != null) {
            basedata.keySet().forEach(key -> declareBasedata(type, key, basedata.getString(key)));
        }
        DynamicObject dataEntity = null;
        if (form.containsKey("pkId")) {
            dataEntity = MemoryStore.get().load(entity, value(form.get("pkId")));
        }
        boolean loaded = dataEntity != null;
        if (dataEntity == null) {
            JSONObject data = form.getJSONObject("data");
            dataEntity = data == null ? new DynamicObject(type) : Start.toDynamicObject(entity, data);
        }
        FormDataModel model = new FormDataModel(type, dataEntity);
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, model)
                : parameter instanceof ReportShowParameter ? new ReportView((ReportShowParameter) parameter, model)
                : new FormView(parameter, model);
        outcome.result = view;
        if (form.containsKey("parent")) {
            view.setParentView(parent(form.getJSONObject("parent"), out));
        }
        if (basedata != null) {
            basedata.keySet().forEach(key -> view.addControl(basedataEdit(key, basedata.getString(key))));
        }
        JSONObject controls = form.getJSONObject("controls");
        if (controls != null) {
            controls.keySet().forEach(key -> view.addControl(control(key, controls.getString(key))));
        }
        JSONObject operations = form.getJSONObject("operations");
        if (operations != null) {
            operations.keySet().forEach(key -> view.setOperationType(key, operations.getString(key)));
        }
        if (view instanceof ReportView && form.containsKey("listPlugin")) {
            ((ReportView) view).setQuery(reportQuery(form.getString("listPlugin"), type));
        }
        TreeModel tree = null;
        JSONObject treeJson = form.getJSONObject("tree");
        if (treeJson != null) {
            GroupProp group = new GroupProp();
            group.setName(treeJson.getString("groupField") == null ? "group" : treeJson.getString("groupField"));
            group.setBaseEntityId(treeJson.getString("groupEntity"));
            String root = treeJson.getString("root") == null ? "0" : treeJson.getString("root");
            tree = new TreeModel(group, new TreeNode(null, root, treeJson.getString("rootText")));
        }
        JSONArray plugins = form.getJSONArray("plugins");
        for (Object className : plugins == null ? new JSONArray() : plugins) {
            AbstractFormPlugin plugin = TypesContainer.createInstance((String) className);
            if (plugin instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) plugin).setTreeModel(tree);
            }
            view.addPlugin(plugin);
        }
        out.append(kind).append(' ').append(formId).append(" with ").append(plugins).append('\n');
        int[] printed = {0};
        if (!open(form, view, loaded, out, printed)) {
            return;
        }
        JSONArray actions = form.getJSONArray("actions");
        for (Object a : actions == null ? new JSONArray() : actions) {
            String outcomeLine = play((JSONObject) a, view, tree, out);
            printRequests(view, out, printed);
            if (outcomeLine != null) {
                out.append("  ").append(outcomeLine).append('\n');
            }
        }
        if (!"list".equals(kind)) {
            out.append("  model: ").append(Start.format(model.getDataEntity())).append('\n');
        }
    }

    private static FormShowParameter showParameter(String kind, JSONObject form, String entity) {
        FormShowParameter parameter;
        switch (kind) {
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setBillFormId(entity);
                parameter = list;
                break;
            case "bill":
            case "base":
                BillShowParameter bill = "base".equals(kind) ? new BaseShowParameter() : new BillShowParameter();
                bill.setPkId(form.get("pkId"));
                if (form.containsKey("status")) {
                    bill.setBillStatus(BillOperationStatus.valueOf(form.getString("status")));
                } else if (form.containsKey("pkId")) {
                    bill.setBillStatus(BillOperationStatus.EDIT);
                }
                parameter = bill;
                break;
            case "form":
                parameter = new FormShowParameter();
                break;
            case "report":
                parameter = new ReportShowParameter();
                break;
            default:
                throw new IllegalArgumentException("form kind must be form, list, bill, base or report: " + kind);
        }
        parameter.setFormId(form.getString("formId"));
        parameter.setAppId(form.getString("appId"));
        if (form.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(form.getString("status")));
        } else if (form.containsKey("pkId")) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        JSONObject params = form.getJSONObject("customParams");
        if (params != null) {
            params.forEach((k, v) -> parameter.setCustomParam(k, v instanceof Integer ? ((Integer) v).longValue() : ServiceRun.whole(v)));
        }
        return parameter;
    }

    /** The host's open events, in order; false when a plug-in cancelled the opening in preOpenForm. */
    private static boolean open(JSONObject form, FormView view, boolean loaded, StringBuilder out, int[] printed) {
        List<AbstractFormPlugin> plugins = new ArrayList<>(view.getPlugins());
        PreOpenFormEventArgs pre = preOpen(plugins, view.getFormShowParameter(), form.getBooleanValue("behindLicenceCheck"));
        if (pre.isCancel()) {
            out.append("  open refused: ").append(pre.getCancelMessage()).append('\n');
            if (pre.getCancelFormShowParameter() != null) {
                out.append("  shown instead: ").append(pre.getCancelFormShowParameter()).append('\n');
            }
            return false;
        }
        IDataModel model = view.getModel();
        plugins.forEach(p -> p.loadCustomControlMetas(new LoadCustomControlMetasArgs(view.getFormShowParameter())));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(view)));
        entityType(view, plugins);
        EventObject e = new EventObject(view);
        if (loaded) {
            plugins.forEach(p -> p.afterLoadData(e));
        } else {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        model.setDataChanged(false);
        out.append("  opened\n");
        printRequests(view, out, printed);
        if (view instanceof ListView) {
            printRows((ListView) view, out);
        }
        return true;
    }

    /** Plays one action; a business exception it throws is shown as the view's message, as the platform shows it. */
    private static String play(JSONObject action, FormView view, TreeModel tree, StringBuilder out) {
        try {
            return act(action, view, tree, out);
        } catch (kd.bos.exception.KDBizException e) {
            view.showMessage(e.getMessage());
            return null;
        }
    }

    /**
     * The host's preOpenForm on the plug-ins. Behind the licence check ("behindLicenceCheck"), a refusal with the message
     * of the project's licence check for this form (LicenseUtil.Check, which the licence service refuses) is the check
     * the run begins behind and is set aside; every other check (e.g. of permissions) stands. A run behind the licence
     * check of a form none of whose plug-ins checks the licence is a slip of the run file.
     */
    static PreOpenFormEventArgs preOpen(List<AbstractFormPlugin> plugins, FormShowParameter parameter, boolean behind) {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        String licence = LicenseUtil.Check(ShowFormHelper.getBizAppId(parameter), parameter.getFormId()).getMsg();
        boolean checked = false;
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
            if (behind && pre.isCancel() && licence.equals(pre.getCancelMessage())) {
                pre.setCancel(false);
                pre.setCancelMessage(null);
                pre.setCancelFormShowParameter(null);
                checked = true;
            }
        }
        if (behind && !checked) {
            throw new IllegalArgumentException("behindLicenceCheck: no plug-in of " + parameter.getFormId()
                    + " checks the licence; give the run permission rows instead");
        }
        return pre;
    }

    /** Plays one action; returns what came of it when there is more to say than the view's requests, else null. */
    private static String act(JSONObject action, FormView view, TreeModel tree, StringBuilder out) {
        IDataModel model = view.getModel();
        int row = action.containsKey("row") ? action.getIntValue("row") : 0;
        if (action.containsKey("set")) {
            String field = action.getString("set");
            Object value = value(action.get("value"));
            out.append("> set ").append(field).append(action.containsKey("row") ? "[" + row + "]" : "").append(" = ")
                    .append(Start.format(value)).append('\n');
            if (action.containsKey("row")) {
                model.setValue(field, value, row);
            } else {
                model.setValue(field, value);
            }
        } else if (action.containsKey("click")) {
            out.append("> click ").append(action.getString("click")).append('\n');
            if (!view.click(action.getString("click"))) {
                return "click cancelled";
            }
        } else if (action.containsKey("rowClick")) {
            out.append("> click row ").append(row).append(" of ").append(action.getString("rowClick")).append('\n');
            model.setEntryCurrentRowIndex(action.getString("rowClick"), row);
            EntryGrid grid = view.getControl(action.getString("rowClick"));
            grid.selectRows(row, true);
            grid.entryRowClick(row);
        } else if (action.containsKey("hyperLink")) {
            String grid = action.getString("hyperLink");
            out.append("> click link ").append(action.getString("field")).append(" on row ").append(row).append(" of ")
                    .append(grid).append('\n');
            if (view.getControl(grid) instanceof BillList) {
                ((BillList) view.getControl(grid)).hyperLinkClick(action.getString("field"), row);
            } else {
                model.setEntryCurrentRowIndex(grid, row); // the clicked cell's row becomes the current one
                ((EntryGrid) view.getControl(grid)).hyperLinkClick(action.getString("field"), row,
                        model.getEntryRowEntity(grid, row));
            }
        } else if (action.containsKey("search")) {
            out.append("> search ").append(action.getString("text")).append(" in ").append(action.getString("search"))
                    .append('\n');
            ((Search) view.getControl(action.getString("search"))).enter(action.getString("text"));
        } else if (action.containsKey("open")) {
            out.append("> open row ").append(action.get("open")).append('\n');
            if (!((ListView) view).showBill(value(action.get("open")))) {
                return "opening cancelled";
            }
        } else if (action.containsKey("query")) {
            out.append("> query\n");
            ReportView report = (ReportView) view;
            if (!report.search()) {
                return "query refused";
            }
            report.getRows().forEach(r -> out.append("  row ").append(Start.format(r)).append('\n'));
        } else if (action.containsKey("refresh")) {
            out.append("> refresh\n");
            printRows((ListView) view, out);
        } else if (action.containsKey("close")) {
            out.append("> close\n");
            if (!view.requestClose()) {
                return "closing cancelled";
            }
        } else if (action.containsKey("itemClick")) {
            String toolbar = action.getString("toolbar") == null ? "toolbarap" : action.getString("toolbar");
            out.append("> itemClick ").append(toolbar).append('.').append(action.getString("itemClick")).append('\n');
            if (!view.itemClick(toolbar, action.getString("itemClick"), action.getString("operation"))) {
                return "item click cancelled";
            }
        } else if (action.containsKey("operation")) {
            String key = action.getString("operation");
            OperateOption option = OperateOption.create();
            JSONObject options = action.getJSONObject("option");
            if (options != null) {
                options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            }
            out.append("> operation ").append(key).append('\n');
            OperationResult result = view.invokeOperation(key, option);
            return (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null ? "" : ": " + result.getMessage());
        } else if (action.containsKey("confirm")) {
            out.append("> confirm ").append(action.getString("confirm")).append('\n');
            if (!view.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")))) {
                return "no confirm is open";
            }
        } else if (action.containsKey("closeChild")) {
            String child = action.getString("closeChild");
            out.append("> close ").append(child).append(" returning ").append(action.get("returnData")).append('\n');
            if (!view.closeChild(child, value(action.get("returnData")))) {
                return "no such child form is open";
            }
        } else if (action.containsKey("f7")) {
            return f7(action, view, out);
        } else if (action.containsKey("openShown")) {
            return openShown(action, view, out);
        } else if (action.containsKey("filterColumn")) {
            return filterColumn(action.getString("filterColumn"), (ListView) view, out);
        } else if (action.containsKey("poll")) {
            out.append("> wait for ").append(action.getString("poll")).append('\n');
            ProgressBar bar = view.getControl(action.getString("poll"));
            for (int i = 0; i < 200 && bar.isStarted(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return "interrupted";
                }
                bar.poll(); // the client polls a started progress bar
            }
        } else if (action.containsKey("addRow")) {
            out.append("> add a row to ").append(action.getString("addRow")).append('\n');
            model.createNewEntryRow(action.getString("addRow"));
        } else if (action.containsKey("focusCell")) {
            String field = action.getString("field");
            out.append("> focus ").append(field).append(" on row ").append(row).append(" of ")
                    .append(action.getString("focusCell")).append('\n');
            model.setEntryCurrentRowIndex(action.getString("focusCell"), row);
            EntryGrid grid = view.getControl(action.getString("focusCell"));
            grid.selectRows(row, true);
            grid.getEntryState().setFocusField(field);
        } else if (action.containsKey("detailClick")) {
            out.append("> open the detail of ").append(action.getString("detailClick")).append('\n');
            ((LargeTextEdit) view.getControl(action.getString("detailClick"))).detailClick(new HashMap<>());
        } else if (action.containsKey("upload")) {
            return upload(action, view, out);
        } else if (action.containsKey("focusNode")) {
            out.append("> focus tree node ").append(action.getString("focusNode")).append('\n');
            tree.setCurrentNodeId(action.getString("focusNode"));
        } else if (action.containsKey("select")) {
            out.append("> select rows ").append(action.getJSONArray("select")).append('\n');
            view.getSelectedRows().clear();
            List<Object> page = view instanceof ListView ? ((ListView) view).showRows().stream().map(DynamicObject::getPkValue).toList() : List.of();
            for (Object pk : action.getJSONArray("select")) {
                ListSelectedRow picked = new ListSelectedRow(value(pk));
                picked.setRowKey(Math.max(page.indexOf(picked.getPrimaryKeyValue()), 0)); // its row on the list's page
                view.getSelectedRows().add(picked);
            }
        } else {
            throw new IllegalArgumentException("unknown form action: " + action);
        }
        return null;
    }

    /** The form the view last asked to show with that form id, or null. */
    static FormShowParameter lastShown(FormView view, String formId) {
        FormShowParameter shown = null;
        for (FormShowParameter p : view.getShownForms()) {
            if (formId.equals(p.getFormId())) {
                shown = p;
            }
        }
        return shown;
    }

    /**
     * {"openShown": formId, "plugins": [...], "basedata": {...}, "controls": {...}, "actions": [...]}: the host opens the
     * form the view last showed with that form id, with its show parameter, as the view's child; plays the actions on it
     * and prints its model. When the child closes, the view hears its closed callback with the data the child returned.
     */
    private static String openShown(JSONObject action, FormView view, StringBuilder out) {
        String formId = action.getString("openShown");
        out.append("> open shown ").append(formId).append('\n');
        FormShowParameter shown = lastShown(view, formId);
        if (shown == null) {
            return "the view showed no form " + formId;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        JSONObject basedata = action.getJSONObject("basedata");
        if (basedata != null) {
            basedata.keySet().forEach(key -> declareBasedata(type, key, basedata.getString(key)));
        }
        FormView child = new FormView(shown, new FormDataModel(type, new DynamicObject(type)));
        child.setParentView(view);
        if (basedata != null) {
            basedata.keySet().forEach(key -> child.addControl(basedataEdit(key, basedata.getString(key))));
        }
        JSONObject controls = action.getJSONObject("controls");
        if (controls != null) {
            controls.keySet().forEach(key -> child.addControl(control(key, controls.getString(key))));
        }
        JSONArray plugins = action.getJSONArray("plugins");
        for (Object className : plugins == null ? new JSONArray() : plugins) {
            child.addPlugin(TypesContainer.createInstance((String) className));
        }
        out.append("  form ").append(formId).append(" with ").append(plugins).append('\n');
        int[] printed = {0};
        if (!open(action, child, false, out, printed)) {
            return null;
        }
        JSONArray actions = action.getJSONArray("actions");
        for (Object a : actions == null ? new JSONArray() : actions) {
            String outcomeLine = play((JSONObject) a, child, null, out);
            printRequests(child, out, printed);
            if (outcomeLine != null) {
                out.append("  ").append(outcomeLine).append('\n');
            }
        }
        out.append("  ").append(formId).append(" model: ").append(Start.format(child.getModel().getDataEntity())).append('\n');
        if (child.getReturnData() != null) {
            out.append("  ").append(formId).append(" returned: ")
                    .append(com.alibaba.fastjson.JSON.toJSONString(child.getReturnData())).append('\n');
        }
        return null;
    }

    /**
     * {"filterColumn": "field.property"}: the list's filter column on a reference field asks the list plug-ins for its
     * filters (filterColumnSetFilter); prints the rows of the referenced entity it then offers.
     */
    private static String filterColumn(String fieldName, ListView view, StringBuilder out) {
        out.append("> filter column ").append(fieldName).append('\n');
        kd.bos.form.events.SetFilterEvent evt = new kd.bos.form.events.SetFilterEvent(view, fieldName);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) plugin).filterColumnSetFilter(evt);
            }
        }
        IDataEntityProperty field = EntityMetadataCache.getDataEntityType(view.getBillFormId()).getProperties()
                .get(fieldName.split("\\.")[0]);
        if (!(field instanceof BasedataProp)) {
            return fieldName + " is no reference field of " + view.getBillFormId();
        }
        List<Object> ids = new ArrayList<>();
        MemoryStore.get().query(((BasedataProp) field).getBaseEntityId(), evt.getCustomQFilters().toArray(new QFilter[0]))
                .forEach(r -> ids.add(r.getPkValue()));
        return "filter column offers " + ids;
    }

    /**
     * {"upload": toolbar, "file": name, "rows": [[cell, ...], ...]}: the user fills the template the view last handed
     * for download with the rows, below its own, and uploads it through the toolbar.
     */
    private static String upload(JSONObject action, FormView view, StringBuilder out) {
        String file = action.getString("file");
        out.append("> upload ").append(file).append(" through ").append(action.getString("upload")).append('\n');
        String template = null;
        for (String request : view.getRequests()) {
            if (request.startsWith("download ")) {
                template = request.substring("download ".length());
            }
        }
        if (template == null) {
            return "no template was downloaded";
        }
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(template);
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            JSONArray rows = action.getJSONArray("rows");
            for (int i = 0; i < rows.size(); i++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                JSONArray cells = rows.getJSONArray(i);
                for (int c = 0; c < cells.size(); c++) {
                    row.createCell(c).setCellValue(cells.getString(c));
                }
            }
            ByteArrayOutputStream filled = new ByteArrayOutputStream();
            workbook.write(filled);
            FileServiceFactory.getAttachmentFileService().upload(file, filled.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ((Toolbar) view.getControl(action.getString("upload"))).upload(new Object[] {file});
        return null;
    }

    /** Opens a reference field's F7: its listeners' beforeF7Select, the rows it offers, and the row picked in it. */
    private static String f7(JSONObject action, FormView view, StringBuilder out) {
        String field = action.getString("f7");
        BasedataEdit edit = view.getControl(field);
        if (edit == null) {
            throw new IllegalArgumentException("the form has no reference field " + field + " (see \"basedata\")");
        }
        int row = action.containsKey("row") ? action.getIntValue("row") : 0;
        out.append("> f7 ").append(field).append(action.containsKey("row") ? "[" + row + "]" : "").append('\n');
        ListShowParameter list = CoreShowFormHelper.createShowListForm(edit.getBaseEntityId(), false);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, edit.getProperty(), row, list);
        if (!edit.fireBeforeF7Select(evt)) {
            return "f7 cancelled";
        }
        List<QFilter> filters = new ArrayList<>(List.of(list.getListFilterParameter().toArray()));
        filters.addAll(evt.getCustomQFilters());
        List<DynamicObject> offered = MemoryStore.get().query(edit.getBaseEntityId(), filters.toArray(new QFilter[0]));
        List<Object> ids = new ArrayList<>();
        offered.forEach(r -> ids.add(r.getPkValue()));
        out.append("  f7 offers ").append(ids).append('\n');
        if (action.containsKey("pick")) {
            Object pick = value(action.get("pick"));
            if (ids.stream().noneMatch(id -> QFilter.eq(id, pick))) {
                return pick + " is not offered";
            } else if (edit.getEntryKey() != null) {
                view.getModel().setValue(field, pick, row);
            } else {
                view.getModel().setValue(field, pick);
            }
        }
        return null;
    }

    /**
     * "parent": the form the view is opened from (a form as "form" describes it), opened and played first; the view's
     * plug-ins read its model. Its printed lines come first.
     */
    static FormView parent(JSONObject parent, StringBuilder out) {
        Start.Outcome opened = new Start.Outcome();
        run(parent, opened);
        out.append("parent ").append(opened.printed);
        return (FormView) opened.result;
    }

    /**
     * The host's getEntityType, before the form's data is created: a plug-in may give the form another entity type
     * (e.g. with entry fields built at run time); the model then takes it.
     */
    private static void entityType(FormView view, List<AbstractFormPlugin> plugins) {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(view.getModel().getDataEntityType());
        plugins.forEach(p -> p.getEntityType(args));
        if (args.getNewEntityType() != null) {
            ((FormDataModel) view.getModel()).changeEntityType(args.getNewEntityType());
        }
    }

    /**
     * "field" or "entry.field": a reference field to rows of the base entity (a multi-select one when it ends with
     * "[]"), as the form's metadata declares it.
     */
    static void declareBasedata(MainEntityType type, String key, String baseEntity) {
        int dot = key.indexOf('.');
        DynamicObjectType owner = dot < 0 ? type : type.entryType(key.substring(0, dot));
        IDataEntityProperty old = owner.getProperties().get(key.substring(dot + 1));
        String entity = baseEntity.replace("[]", "");
        boolean multi = !entity.equals(baseEntity);
        if (multi ? old instanceof MulBasedataProp && entity.equals(((MulBasedataProp) old).getBaseEntityId())
                : old instanceof BasedataProp && entity.equals(((BasedataProp) old).getBaseEntityId())) {
            return;
        }
        ServiceRun.declare(type, key, (multi ? "mulbasedata:" : "basedata:") + entity);
    }

    /**
     * The report's query, as metadata names its list-data plug-in: the plug-in's DataSet for the query parameter, read
     * into rows.
     */
    private static Function<ReportQueryParam, DynamicObjectCollection> reportQuery(String className,
            MainEntityType type) {
        return param -> {
            AbstractReportListDataPlugin plugin = TypesContainer.createInstance(className);
            plugin.setQueryParam(param);
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            try (DataSet data = plugin.query(param, null)) {
                String[] fields = data.getRowMeta().getFieldNames();
                for (Row r : data) {
                    DynamicObject row = rows.addNew();
                    for (int i = 0; i < fields.length; i++) {
                        row.set(fields[i], r.get(i));
                    }
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException("report query failed: " + e.getMessage(), e);
            }
            return rows;
        };
    }

    /** A control of the form's design: its key and its type (the class name in kd.bos.form.control/field). */
    static Control control(String key, String type) {
        Supplier<Control> create = CONTROL_TYPES.get(type);
        if (create == null) {
            throw new IllegalArgumentException("control type must be one of " + CONTROL_TYPES.keySet() + ": " + type);
        }
        Control control = create.get();
        control.setKey(key);
        return control;
    }

    static BasedataEdit basedataEdit(String key, String baseEntity) {
        int dot = key.indexOf('.');
        BasedataEdit edit = baseEntity.endsWith("[]") ? new MulBasedataEdit() : new BasedataEdit();
        edit.setKey(key.substring(dot + 1));
        edit.setEntryKey(dot < 0 ? null : key.substring(0, dot));
        edit.setBaseEntityId(baseEntity.replace("[]", ""));
        return edit;
    }

    /**
     * A value of the run file: a reference {"id": ...} is the stored row, a whole number a long, {"$array": [ids]} the
     * ids picked in a multi-select field, {"$rows": [ids]} the rows picked in a list (what an F7 list returns, each with
     * the stored row's name), {"$int": n} an int.
     */
    private static Object value(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$array")) {
            return ServiceRun.value(v);
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$rows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : ((JSONObject) v).getJSONArray("$rows")) {
                ListSelectedRow row = new ListSelectedRow(value(id));
                DynamicObject stored = MemoryStore.get().findById(row.getPrimaryKeyValue());
                row.setName(stored == null ? null : stored.getString("name"));
                rows.add(row);
            }
            return rows;
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("id")) {
            DynamicObject stored = MemoryStore.get().findById(value(((JSONObject) v).get("id")));
            return stored != null ? stored : ((JSONObject) v).get("id");
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return ServiceRun.whole(v);
    }

    private static void printRows(ListView view, StringBuilder out) {
        for (DynamicObject row : view.showRows()) {
            out.append("  row ").append(Start.format(row)).append('\n');
        }
    }

    private static void printRequests(FormView view, StringBuilder out, int[] printed) {
        List<String> requests = view.getRequests();
        for (; printed[0] < requests.size(); printed[0]++) {
            String r = requests.get(printed[0]);
            if (!r.startsWith("updateView")) {
                out.append("  ").append(r).append('\n');
            }
        }
    }
}
