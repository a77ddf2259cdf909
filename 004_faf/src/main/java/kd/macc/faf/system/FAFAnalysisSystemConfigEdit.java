/*
 * Drives an analysis-system configuration page. It fills labels with the system's name, number,
 * module range and per-type counts, and swaps an embedded list of dimensions, measures, analysis
 * models, mapping relationships or sync schemas into the "listflex" container. The selected block
 * key is kept in the page cache under "listPageKey". showEachListPageByKey reads that key, opens
 * the matching list and highlights its block, falling back to "dim_setting" when the key is empty.
 * Each lookup needs the "anaSystemId" custom parameter, so the page must be opened with it.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.util.LicenseUtil;

public class FAFAnalysisSystemConfigEdit extends AbstractFormPlugin {

    /**
     * Maps each clickable block key to the bill entity shown in the embedded list. Its key set
     * also decides which "<key>_block" controls get restyled, so a new block needs an entry here
     * as well as in registerListener and click.
     */
    private static final HashMap<String, String> formIdMap = new HashMap<>();

    static {
        formIdMap.put("dim_setting", "pa_dimension");
        formIdMap.put("metric_setting", "pa_measure");
        formIdMap.put("module_setting", "pa_analysismodel");
        formIdMap.put("mapping_setting", "pa_mappingrelationship");
        formIdMap.put("syncschema_setting", "pa_syncdataschema");
    }

    /**
     * Walks up two parent levels: the source view's parent is expected to be the embedded list,
     * and that list's parent this config page. Only when the source app is "pa" or "faf" and the
     * grandparent's entity is "pa_anasystemconfig" is the page refreshed, with sendFormAction
     * pushing that update from the source view.
     */
    public static void refreshParentPageAfterSave(IFormView sourceView) {
        String[] permAppIds = {"pa", "faf"};
        if (ArrayUtils.contains(permAppIds, sourceView.getFormShowParameter().getAppId())) {
            IFormView listView = sourceView.getParentView();
            if (null != listView) {
                IFormView anaSystemConfigView = listView.getParentView();
                if (null != anaSystemConfigView && "pa_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
                    anaSystemConfigView.updateView();
                    sourceView.sendFormAction(anaSystemConfigView);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "edit" opens the setting form; the other five keys switch the embedded list.
        addClickListeners("dim_setting", "metric_setting", "module_setting", "mapping_setting", "syncschema_setting", "edit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // An opener flagged "fromCustom" can preselect a tab through "tabKey"; otherwise the cache
        // stays empty and the list defaults to dimensions.
        if ("true".equals(showParameter.getCustomParam("fromCustom"))) {
            getPageCache().put("listPageKey", showParameter.getCustomParam("tabKey"));
        }
        showEachListPageByKey();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        processReturnCreateSystemByTemplate();
        initAnaSystemBasePanel();
        initMulPropertiesPanel();
    }

    /**
     * Handles the opener's "returnData" after a system is created from a template. When it is
     * present and its "createTabelFlag" is not "true", the user is asked whether to open the
     * analysis model. The answer arrives in confirmCallBack under the id "createTabelfailure".
     */
    private void processReturnCreateSystemByTemplate() {
        Map<String, String> returnData = (Map<String, String>) getView().getFormShowParameter().getCustomParam("returnData");
        if (returnData != null && !"true".equals(returnData.get("createTabelFlag"))) {

            // Custom captions for the No and Yes buttons, keyed by their MessageBoxResult values.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("稍后处理", "FAFAnalysisSystemConfigEdit_0", "macc-faf-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("立即前往", "FAFAnalysisSystemConfigEdit_1", "macc-faf-formplugin"));

            getView().showConfirm(null, ResManager.loadKDString("分析模型自动创建数据表失败，请前往分析模型手工重试。"
                    , "FAFAnalysisSystemConfigEdit_2", "macc-faf-formplugin"),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("createTabelfailure"), btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ("createTabelfailure".equals(event.getCallBackId())) {
            MessageBoxResult result = event.getResult();
            // Only Yes opens the model named by "modelId" in a new main tab. The id is passed
            // through String.valueOf and then Long.valueOf, so a stored 123L and a stored "123"
            // both give 123.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                Map<String, Object> returnData = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("returnData");
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("pa_analysismodel");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setPkId(Long.valueOf(String.valueOf(returnData.get("modelId"))));
                getView().showForm(fsp);
            }
        }
    }

    private void initAnaSystemBasePanel() {
        // Fields are read straight from the loaded record; the module range label is left
        // untouched when no module range is set.
        DynamicObject currentAnaSystem = FAFAnasystemSettingHelper.getAnasystemSettingById(getCurrentAnaSystemId());

        Label name = this.getControl("name");
        name.setText(currentAnaSystem.getString("name"));

        Label number = this.getControl("number");
        number.setText(currentAnaSystem.getString("number"));

        Label moduleRange = this.getControl("modulerange");
        if (currentAnaSystem.getDynamicObject("modulerange") != null) {
            moduleRange.setText(currentAnaSystem.getDynamicObject("modulerange").getString("name"));
        }

        // Hides "unable" for an enabled system and "enable" for a disabled one.
        getView().setVisible(Boolean.FALSE, new String[]{currentAnaSystem.getBoolean("enable") ? "unable" : "enable"});// 当前状态
    }

    private void initMulPropertiesPanel() {
        // Counts are keyed by entity id; a key absent from the map yields null, which
        // String.valueOf renders as the text "null".
        Map<String, Integer> anaSystemEachPropertyCount = FAFAnasystemSettingHelper.getAnaSystemEachPropertyCount(getCurrentAnaSystemId());

        Label dimNumber = this.getControl("label_dim_number");
        dimNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_dimension")));

        Label metricNumber = this.getControl("label_metric_number");
        metricNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_measure")));

        Label moduleNumber = this.getControl("label_module_number");
        moduleNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_analysismodel")));

        Label mappingNumber = this.getControl("label_mapping_number");
        mappingNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_mappingrelationship")));

        Label syncSchemaNumber = this.getControl("label_syncSchema_number");
        syncSchemaNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_syncdataschema")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("dim_setting".equals(key) || "metric_setting".equals(key) || "module_setting".equals(key) || "mapping_setting".equals(key)
                || "syncschema_setting".equals(key)) {
            // Stored before the call because showEachListPageByKey reads the key from the cache,
            // not from an argument.
            getPageCache().put("listPageKey", key);
            showEachListPageByKey();
        } else if ("edit".equals(key)) {
            // Opens "pa_anasystemsetting" modally for the current system. The "anaSystemEdit"
            // close callback refreshes this page only when the child returns "1", which
            // FAFAnalysisSystemPlugin does after a successful save under a "pa_anasystemconfig"
            // parent.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(getCurrentAnaSystemId());
            billShowParameter.setFormId("pa_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            getView().showForm(billShowParameter);
        }
    }

    private void showEachListPageByKey() {
        String listPageKey = getPageCache().get("listPageKey");
        ListShowParameter showParameter = new ListShowParameter();
        // A missing or empty key falls back to dimensions, as on a first open without "tabKey".
        listPageKey = StringUtils.isEmpty(listPageKey) ? "dim_setting" : listPageKey;
        showParameter.setBillFormId(formIdMap.get(listPageKey));
        // The generic "bos_list" form hosts the list of the mapped bill entity inside the
        // "listflex" container and receives the current system through the "anaSystemId" custom
        // parameter.
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("listflex");
        showParameter.setCustomParam("anaSystemId", getCurrentAnaSystemId());
        // Only the analysis model list gets an explicit caption.
        if ("module_setting".equals(listPageKey)) {
            showParameter.setCaption(ResManager.loadKDString("分析模型", "FAFAnalysisSystemConfigEdit_3", "macc-faf-formplugin"));
        }
        getView().showForm(showParameter);

        addPageKeyClickStyle(listPageKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String returnData = (String) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Both the action id and the "1" return value must match; any other close leaves the page
        // as it is.
        if ("anaSystemEdit".equals(actionId) && "1".equals(returnData)) {
            getView().updateView();
        }
    }

    private void addPageKeyClickStyle(String listPageKey) {
        // Loops over all five keys, giving the chosen block a "themeColor" background ("bc") and
        // every other block "transparent". A key absent from the map leaves all five blocks
        // transparent.
        Iterator<String> keyIt = formIdMap.keySet().iterator();
        for (; keyIt.hasNext(); ) {
            String key = keyIt.next();
            Map<String, Object> blockStyle = new HashMap<>();
            if (key.equals(listPageKey)) {
                blockStyle.put("bc", "themeColor");
            } else {
                blockStyle.put("bc", "transparent");
            }
            getView().updateControlMetadata(key + "_block", blockStyle);
        }
    }

    /**
     * Parses the "anaSystemId" custom parameter through toString, so Long and String values both
     * work. A missing parameter (NullPointerException) or a non-numeric value is logged and
     * rethrown as KDBizException.
     */
    private Long getCurrentAnaSystemId() {
        try {
            return Long.valueOf(getView().getFormShowParameter().getCustomParam("anaSystemId").toString());
        } catch (Exception ex) {
            LogFactory.getLog(FAFAnalysisSystemConfigEdit.class).error("[faf]edit,system", ex);
            throw new KDBizException("system id not is null.");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String bizAppId = ShowFormHelper.getBizAppId((e.getFormShowParameter()));
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }

}
