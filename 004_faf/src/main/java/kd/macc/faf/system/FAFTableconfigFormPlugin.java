package kd.macc.faf.system;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.constant.FAFEntityConstants;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

/**
 * Create-table dialog of an analysis model (pa_tableconfig): the user confirms the data table's number and name, the
 * model's summary and detail tables are created and the model keeps their number and name; returns "success".
 * The index model's dialog differs only in how its table is made.
 */
public class FAFTableconfigFormPlugin extends AbstractFormPlugin {

    private static final String P_MODEL_ID = "modelPkId";
    private static final String FIELD_TABLENUMBER = "tablenumber";
    private static final String FIELD_TABLENAME = "tablename";

    public static void openBy(AbstractFormPlugin plugin, String modelPkId, String tablenumber, String tablename) {
        openBy(plugin, FAFEntityConstants.EN_PA_TABLECONFIG, "actionid_pa_tableconfig", modelPkId, tablenumber, tablename);
    }

    protected static void openBy(AbstractFormPlugin plugin, String formId, String actionId, String modelPkId,
                                 String tablenumber, String tablename) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(formId);
        fsp.setCustomParam(P_MODEL_ID, modelPkId);
        fsp.setCustomParam(FIELD_TABLENUMBER, tablenumber);
        fsp.setCustomParam(FIELD_TABLENAME, tablename);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        this.getModel().setValue(FIELD_TABLENUMBER, fsp.getCustomParam(FIELD_TABLENUMBER));
        this.getModel().setValue(FIELD_TABLENAME, fsp.getCustomParam(FIELD_TABLENAME));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String tablenumber = (String) this.getModel().getValue(FIELD_TABLENUMBER);
        String tablename = (String) this.getModel().getValue(FIELD_TABLENAME);
        if (StringUtils.isBlank(tablenumber) || StringUtils.isBlank(tablename)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写数据表编号和数据表名称。",
                    "FAFTableconfigFormPlugin_0", "macc-faf-formplugin"));
            return;
        }
        try {
            Object modelId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam(P_MODEL_ID));
            createTable(modelId, tablenumber, tablename);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /** Creates the model's tables under the number and name given and keeps them on the model. */
    protected void createTable(Object modelId, String tablenumber, String tablename) {
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(modelId);
        dynamic.setTableNumber(tablenumber);
        dynamic.setTableName(tablename);
        dynamic.createTable();
        SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{dynamic.getDynamic()});
    }
}
