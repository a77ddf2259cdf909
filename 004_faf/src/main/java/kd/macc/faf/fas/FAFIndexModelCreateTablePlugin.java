package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;

/**
 * 指标模型“创建数据表”对话框（faf_indexmodelcreatetable）：用户确认数据表编号与名称，创建指标模型的数据表，
 * 指标模型记下表编号与名称；成功时返回 "success"（回调标识 faf_indexmodelcreatetable）。
 */
public class FAFIndexModelCreateTablePlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "faf_indexmodelcreatetable";
    private static final String P_MODEL_ID = "modelPkId";
    private static final String FIELD_TABLENUMBER = "tablenumber";
    private static final String FIELD_TABLENAME = "tablename";

    public static void openBy(AbstractFormPlugin plugin, String modelPkId, String tablenumber, String tablename) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORM_ID);
        fsp.setCustomParam(P_MODEL_ID, modelPkId);
        fsp.setCustomParam(FIELD_TABLENUMBER, tablenumber);
        fsp.setCustomParam(FIELD_TABLENAME, tablename);
        fsp.setCloseCallBack(new CloseCallBack(plugin, FORM_ID));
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
                    "FAFIndexModelCreateTablePlugin_0", "macc-faf-formplugin"));
            return;
        }
        try {
            Object modelId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam(P_MODEL_ID));
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(modelId);
            dynamic.setTableNumber(tablenumber);
            dynamic.setTableName(tablename);
            dynamic.createTable();
            SaveServiceHelper.save(new DynamicObject[]{dynamic.getDynamic()});
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        this.getView().returnDataToParent("success");
        this.getView().close();
    }
}
