// Stand-in for the Kingdee Cosmic platform's form view (the IFormView the host creates): holds the show parameter,
// the data model, the form's plug-ins and its controls' state, and records what it is asked to do so the start can
// print it. The host's events (open, clicks, operations, confirm answers, closed child forms) go to the plug-ins
// from here.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    /** Operation types that run as an entity operation on the form's data (the rest only tell the plug-ins). */
    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "saveandnew", "submit", "audit", "unaudit",
            "delete", "enable", "disable", "donothing");
    /** Entity operations that write the form's data: after one succeeds the model holds no unsaved change. */
    private static final Set<String> SAVING_OPERATIONS = Set.of("save", "saveandnew", "submit", "audit");
    /** Operation type -> the operation class of the platform for it (used when the class is there). */
    private static final Map<String, String> OPERATION_CLASSES = Map.of("save", "Save", "saveandnew", "SaveAndNew",
            "donothing", "Donothing", "delete", "Delete", "submit", "Submit", "audit", "Audit", "new", "New",
            "refresh", "Refresh");

    private static int pages;
    /** The shown forms by page id (one process, one client). */
    private static final Map<String, FormView> VIEWS = new java.util.concurrent.ConcurrentHashMap<>();

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final IClientViewProxy clientViewProxy = (key, methodName, args) ->
            requests.add("invokeControlMethod " + key + "." + methodName + " " + Arrays.deepToString(args));
    private final IPageCache pageCache;
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, String> operationTypes = new HashMap<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private IFormView parentView;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        String pageId = formShowParameter == null ? null : formShowParameter.getPageId();
        if (pageId == null) {
            pageId = "page" + (++pages);
            if (formShowParameter != null) {
                formShowParameter.setPageId(pageId);
            }
        }
        this.pageCache = new PageCache(pageId);
        VIEWS.put(pageId, this);
    }

    /** Attaches a plug-in: it gets this view, and hears the model's field changes. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model != null) {
            model.addDataModelChangeListener(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** What the view was asked to do, in order, e.g. "updateView entryentity". */
    public List<String> getRequests() {
        return Collections.unmodifiableList(requests);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        if (model != null && model.getDataEntityType() != null) {
            return model.getDataEntityType().getName();
        }
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public void updateView(String key) {
        requests.add("updateView " + key);
    }

    @Override
    public void updateView() {
        requests.add("updateView");
    }

    /** Puts a control on the form (the form's design, as its metadata would). */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /** The control with that key; one the design does not hold may be supplied by a plug-in's onGetControl. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    @Override
    public void addCustomControls(String... keys) {
        requests.add("addCustomControls " + Arrays.toString(keys));
    }

    @Override
    public void createControlIndex(List<Control> controlList) {
        for (Control control : controlList) {
            controls.put(control.getKey(), control);
        }
    }

    @Override
    public Object getService(Class<?> serviceType) {
        return serviceType == IClientViewProxy.class ? clientViewProxy : null;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        requests.add("sendFormAction " + view.getPageCache().getPageId());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        requests.add("updateControlMetadata " + key + " " + metadata);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        requests.add("setVisible " + visible + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enabled);
        }
        requests.add("setEnable " + enabled + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enabled, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + rowIndex, enabled);
        }
        requests.add("setEnable " + enabled + " row " + rowIndex + " " + Arrays.toString(keys));
    }

    /** Whether the control is visible (true unless a plug-in hid it). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Whether the control (or the field on that entry row) is enabled (true unless a plug-in locked it). */
    public boolean isEnabled(String key, int rowIndex) {
        Boolean onRow = enabled.get(key + "#" + rowIndex);
        if (onRow == null) {
            onRow = enabled.get(key + "#-1");
        }
        return onRow != null ? onRow : enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void showMessage(String message) {
        requests.add("showMessage " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        requests.add("showMessage " + message + (detail == null ? "" : " (" + detail + ")"));
    }

    @Override
    public void showTipNotification(String message) {
        requests.add("showTipNotification " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        requests.add("showErrorNotification " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder sb = new StringBuilder("showOperationResult ").append(result.isSuccess() ? "success" : "failed");
        if (result.getMessage() != null) {
            sb.append(": ").append(result.getMessage());
        }
        result.getAllErrorOrValidateInfo().forEach(info -> sb.append("; ").append(info.getMessage()));
        requests.add(sb.toString());
    }

    @Override
    public void showSuccessNotification(String message) {
        requests.add("showSuccessNotification " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmType, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, confirmType, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Object[] {listener, customValue});
        requests.add("showConfirm " + (message == null ? detail : message) + " (" + options + ")");
    }

    /**
     * The user answers the last confirm box still open: the plug-in of its listener (else every plug-in of the form)
     * hears confirmCallBack. False when no confirm box is open.
     */
    public boolean answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            return false;
        }
        Object[] confirm = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[0];
        if (listener == null) {
            return true;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) confirm[1]);
        for (AbstractFormPlugin plugin : listeners(listener.getPlugin())) {
            plugin.confirmCallBack(evt);
        }
        if (listener.getPlugin() instanceof FormOperate && result == MessageBoxResult.Yes) {
            // an operation that asked first runs again once confirmed, marked as coming from the message box
            FormOperate confirmed = (FormOperate) listener.getPlugin();
            Map<String, Object> parameter = new HashMap<>(confirmed.getParameter());
            parameter.put("sourceName", "MessageCallBackType");
            invokeOperation(confirmed.getOperateKey(), confirmed.getOption(), parameter);
        }
        return true;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageCache.getPageId());
        shownForms.add(parameter);
        requests.add("showForm " + parameter);
    }

    /** The child forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /**
     * A child form this form showed closes with that return data: the plug-in named in its CloseCallBack hears
     * closedCallBack. False when no child form with that id is open.
     */
    public boolean closeChild(String formId, Object returnData) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter child = shownForms.get(i);
            if (formId == null || formId.equals(child.getFormId())) {
                shownForms.remove(i);
                closedCallBack(child.getCloseCallBack(), returnData);
                return true;
            }
        }
        return false;
    }

    private void closedCallBack(CloseCallBack callBack, Object returnData) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(evt);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        requests.add("returnDataToParent " + data);
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        closed = true;
        VIEWS.remove(pageCache.getPageId());
        requests.add("close");
        if (parentView instanceof FormView) {
            FormView parent = (FormView) parentView;
            parent.shownForms.remove(formShowParameter);
            parent.closedCallBack(formShowParameter.getCloseCallBack(), returnData);
        }
    }

    @Override
    public void download(String url) {
        requests.add("download " + url);
    }

    public boolean isClosed() {
        return closed;
    }

    /** The rows picked in the form's list (a list view works on them). */
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Declares the type of an operation of the form (as its metadata would); by default the type is the key. */
    public void setOperationType(String operateKey, String type) {
        operationTypes.put(operateKey, type);
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    public void addItemClickListener(AbstractFormPlugin plugin, String... keys) {
        addClickListener(plugin, keys);
    }

    /**
     * The user clicks a control (button): its listeners hear beforeClick (one may cancel), then click. False when a
     * listener cancelled.
     */
    public boolean click(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
        }
        List<ClickListener> listeners = new ArrayList<>(clickListeners.getOrDefault(key, new ArrayList<>()));
        for (ClickListener listener : control.getClickListeners()) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        EventObject evt = new EventObject(control);
        for (ClickListener listener : listeners) {
            listener.click(evt);
        }
        return true;
    }

    /** The user closes the form: beforeClosed on every plug-in (one may cancel), then close. */
    public boolean requestClose() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return false;
        }
        close();
        return true;
    }

    /**
     * The user clicks a toolbar item: beforeItemClick on every plug-in (one may cancel), then itemClick, then the
     * item's operation, when it has one. False when a plug-in cancelled.
     */
    public boolean itemClick(String toolbarKey, String itemKey, String operationKey) {
        Object toolbar = controls.containsKey(toolbarKey) ? controls.get(toolbarKey) : toolbarKey;
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent evt = new ItemClickEvent(toolbar, itemKey, operationKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.itemClick(evt);
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
        return true;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return invokeOperation(operateKey, option, new HashMap<>());
    }

    private OperationResult invokeOperation(String operateKey, OperateOption option, Map<String, Object> parameter) {
        String type = operationTypes.getOrDefault(operateKey, operateKey);
        FormOperate operate = operate(type);
        operate.getParameter().putAll(parameter);
        operate.setOperateKey(operateKey);
        operate.setEntityId(operationEntityId());
        operate.setOption(option);
        requests.add("invokeOperation " + operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        if (ENTITY_OPERATIONS.contains(type)) {
            result = OperationServiceHelper.executeOperate("saveandnew".equals(type) ? "save" : operateKey,
                    operationEntityId(), operationData(), option);
            if (!result.isSuccess()) {
                showErrorNotification(result.getMessage() != null ? result.getMessage()
                        : String.valueOf(result.getAllErrorOrValidateInfo()));
            } else if (SAVING_OPERATIONS.contains(type) && model != null) {
                model.setDataChanged(false);
            }
        } else if ("refresh".equals(type)) {
            reload();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result, selectedRows);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        if (result.isSuccess() && "saveandnew".equals(type) && model != null) {
            model.createNewData();
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.afterCreateNewData(e);
            }
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.afterBindData(e);
            }
        }
        return result;
    }

    /**
     * The refresh of a stored bill: its data is read from the store again, then afterLoadData, beforeBindData and
     * afterBindData go to the plug-ins.
     */
    private void reload() {
        Object pk = model == null ? null : model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : MemoryStore.get().load(operationEntityId(), pk);
        if (stored == null || !(model instanceof AbstractFormDataModel)) {
            return;
        }
        ((AbstractFormDataModel) model).load(stored);
        EventObject e = new EventObject(this);
        new ArrayList<>(plugins).forEach(p -> p.afterLoadData(e));
        new ArrayList<>(plugins).forEach(p -> p.beforeBindData(e));
        new ArrayList<>(plugins).forEach(p -> p.afterBindData(e));
    }

    /** The entity the view's operations run on: the form's own. */
    protected String operationEntityId() {
        return getEntityId();
    }

    /** A form works on its data; a list on the rows picked in it. */
    private DynamicObject[] operationData() {
        if (selectedRows.isEmpty() && model != null) {
            return new DynamicObject[] {model.getDataEntity()};
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : selectedRows.getPrimaryKeyValues()) {
            DynamicObject row = MemoryStore.get().load(operationEntityId(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static FormOperate operate(String type) {
        String name = OPERATION_CLASSES.get(type);
        if (name != null) {
            try {
                return (FormOperate) Class.forName("kd.bos.entity.operate." + name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                // the platform's class for that type is not in the stand-in: a plain form operation
            }
        }
        return new FormOperate();
    }

    private List<AbstractFormPlugin> listeners(Object plugin) {
        if (plugin instanceof AbstractFormPlugin) {
            return List.of((AbstractFormPlugin) plugin);
        }
        return new ArrayList<>(plugins);
    }
}
