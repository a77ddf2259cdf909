/*
 * Form plugin for an index model's physical data table, driven by two operation keys. "droptable"
 * needs a saved model with no unsaved edits, and IndexModelBusinessDynamic may veto it. If the
 * table holds data, the user is asked to confirm and the current pass is cancelled. When there is
 * no data, or on the confirmed pass marked "MessageCallBackType", dispatchDroptable drops the
 * table and refreshes. "createtable" is refused when tablenumber is already filled; otherwise it
 * opens FAFIndexModelCreateTablePlugin. closedCallBack refreshes and reports success when that
 * dialog returns "success", and it routes "droptabletaskcallback" to the inherited taskCallBack.
 */
package kd.macc.faf.fas;

import java.util.Objects;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.absplugin.AbstractTaskCallBackPlugin;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;

public class FAFIndexModelOperationPlugin extends AbstractTaskCallBackPlugin {

    private static final Log logger = LogFactory.getLog(FAFIndexModelOperationPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opedata = (FormOperate) args.getSource();
        if ("droptable".equals(opedata.getOperateKey())) {
            // valid() has already shown its own tip, so the operation is cancelled without another
            // message.
            if (!valid()) {
                args.setCancel(true);
                return;
            }
            // The first pass runs the veto and data checks. The confirmed pass skips them and goes
            // straight to the drop below.
            if (!"MessageCallBackType".equals(opedata.getParameter().get("sourceName"))) {
                try {
                    IndexModelBusinessDynamic indexModel = IndexModelBusinessDynamic
                        .create(getModel().getDataEntity(true));
                    // A true result from cancelDeleteTable stops the operation here without a
                    // message from this plugin.
                    if (indexModel.cancelDeleteTable()) {
                        args.setCancel(true);
                        return;
                    }
                    boolean exsitData = indexModel.exsitData();
                    // 判断是否存在数据
                    if (exsitData) {
                        String msg = ResManager.loadKDString("删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？",
                                "FAFIndexModelOperationPlugin_0", "macc-faf-formplugin", new Object[0]);
                        opedata.getOption().removeVariable("ishasright");
                        getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                                new ConfirmCallBackListener("contentChange", opedata));
                        args.setCancel(true);
                        return;
                    }
                } catch (Exception e) {
                    // Any failure while checking cancels the operation and shows the exception
                    // text, so no drop happens after an error.
                    args.setCancel(true);
                    logger.error("[faf]plugin,droptable", e);
                    getView().showErrorNotification(e.getMessage());
                }
            }
            // Reached with the operation still alive either when the table is empty or on the
            // confirmed pass. The table is then dropped right here, before the platform continues
            // the operation.
            if (!args.isCancel()) {
                Object pk = getModel().getDataEntity().getPkValue();
                dispatchDroptable(pk);
            }
        }else if ("createtable".equals(opedata.getOperateKey())){
            Object tablenumber = getModel().getValue("tablenumber");
            // A non-blank tablenumber means a table already exists for this model, so a second
            // create is refused.
            if (StringUtils.isNotBlank(tablenumber)) {
                getView().showTipNotification(ResManager.loadKDString("数据表已创建。","FAFIndexModelOperationPlugin_1",
                        "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                showCreateTable();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "droptabletaskcallback")) {
            taskCallBack(e);
        }else if (StringUtils.equals(actionId, "faf_indexmodelcreatetable")){
            // Only the return value "success" triggers the refresh and message. Closing the dialog
            // with anything else leaves the form as it is.
            if (Objects.equals("success",e.getReturnData())){
                getView().invokeOperation("refresh");
                // The success message shows the model's "tablename" value after the refresh.
                getView().showSuccessNotification(String.format(ResManager.loadKDString("数据表“%s”创建成功。","FAFIndexModelOperationPlugin_2",
                        "macc-faf-formplugin", new Object[0]),getModel().getValue("tablename")));
            }
        }
    }

    // 校验指标模型已保存且无未保存的改动
    private boolean valid() {
        Long pk = (Long) getModel().getValue("id");
        // An id of 0 means the model has never been saved, so there is nothing to build a table
        // for.
        if (pk == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先保存指标模型。","FAFIndexModelOperationPlugin_3",
                    "macc-faf-formplugin", new Object[0]));
            return false;
        }
        // The table is derived from the stored model, so pending edits on the page must be saved
        // first.
        if (getModel().getDataChanged()){
            getView().showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存指标模型。","FAFIndexModelOperationPlugin_4",
                    "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void showCreateTable(){
        if (valid()) {
            String modelPkId = String.valueOf(getModel().getValue("id"));
            String tablenumber = (String) getModel().getValue("number");
            // Only the zh_CN text of the multilingual name is passed on as the table name.
            String tablename = ((OrmLocaleValue) getModel().getValue("name")).get("zh_CN");
            FAFIndexModelCreateTablePlugin.openBy(this,modelPkId,tablenumber,tablename);
        }
    }
    // 删除数据表
    private void dispatchDroptable(Object modelId) {
        try {
            IndexModelBusinessDynamic indexModel = IndexModelBusinessDynamic
                .create(this.getModel().getDataEntity());
            // On success it notifies and refreshes. On any exception, ViewHelper shows the error
            // and no refresh happens.
            indexModel.deleteTable();
            getView().showSuccessNotification(ResManager.loadKDString("删除数据表成功。","FAFIndexModelOperationPlugin_5",
                    "macc-faf-formplugin", new Object[0]));
            // 刷新
            getView().invokeOperation("refresh");
        } catch (Exception e) {
            ViewHelper.showNotification(getView(), "", e);
        }
    }
}
