/*
 * List plugin that replaces direct deletion of an index model with a confirmation step. On
 * "delete" it cancels the request unless exactly one row is selected. It then checks whether that
 * model already holds synced data and shows a delete confirmation with a matching warning. The
 * original operation is handed to the dialog listener under "contentChange", and the current
 * request is cancelled. A later pass whose sourceName parameter is "MessageCallBackType" returns
 * before the dialog and is not cancelled, so the delete goes ahead.
 */
package kd.macc.faf.fas;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;

public class FAFIndexModelList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opedata = (FormOperate) args.getSource();
        if ("delete".equals(opedata.getOperateKey())) {
            ListSelectedRowCollection rows = args.getListSelectedData();
            if (rows == null || rows.isEmpty()) {// 未选择数据时直接取消操作
                args.setCancel(true);
                return;
            }
            // The data check and the message below only look at rows.get(0), so a multi-row delete
            // is refused with a tip rather than partly checked.
            if (rows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。", "FAFIndexModelList_0",
                        "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // This is the pass that comes back through the confirmation. Returning here without
            // cancelling lets the platform carry out the delete.
            if ("MessageCallBackType".equals(opedata.getParameter().get("sourceName"))) {
                return;
            }
            IndexModelBusinessDynamic modelDynamic = IndexModelBusinessDynamic
                .create(rows.get(0).getPrimaryKeyValue());

            String msg;
            // exsitData picks the stronger warning that synced data will be lost; otherwise the
            // generic one-record warning is shown.
            if (modelDynamic.exsitData()){
                msg=ResManager.loadKDString("删除指标模型会删除已同步数据且无法恢复，请确认是否删除？", "FAFIndexModelList_1",
                        "macc-faf-formplugin", new Object[0]);
            }else{
                msg=ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "FAFIndexModelList_2",
                        "macc-faf-formplugin", new Object[0]);
            }
            opedata.getOption().removeVariable("ishasright");
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                new ConfirmCallBackListener("contentChange", opedata));
            // This pass always ends here, and the deletion itself is left to the confirmation
            // callback.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
    }
}
