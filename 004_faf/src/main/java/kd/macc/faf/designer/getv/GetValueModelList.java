/*
 * Ties deleting a GetV model list record to removing its data table. Before a delete, it allows
 * exactly one selected row and loads that model. If the model's table exists, it keeps a designer
 * in pendingDesigner. After the delete, it drops the table only when the operation reported
 * success, and then clears the field.
 */
package kd.macc.faf.designer.getv;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * GetV模型列表
 */
public class GetValueModelList extends AbstractListPlugin {

    /**
     * Holds state only between the before and after phases of one delete; null means there is no
     * table to drop.
     */
    private GetValueModelMetaDesigner pendingDesigner;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("delete".equals(args.getOperateKey()) && pendingDesigner != null) {
            OperationResult result = args.getOperationResult();
            if (result != null && result.isSuccess()) {
                //删除数据表
                pendingDesigner.delete();
            }
            // Cleared whether or not the delete succeeded, so a failed delete never leaves a
            // designer behind for a later one.
            pendingDesigner = null;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        if ("delete".equals(operate.getOperateKey())) {
            // Reset first, so a cancelled or table-less delete leaves nothing for afterDoOperation
            // to act on.
            pendingDesigner = null;
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData != null && !listSelectedData.isEmpty()) {
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。", "GetValueModelList_0", "macc-faf-formplugin"));
                    args.setCancel(true);
                } else {
                    GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(listSelectedData.get(0).getPrimaryKeyValue());
                    if (dynamic.exsitTable()) {
                        pendingDesigner = GetValueModelMetaDesigner.create(dynamic);
                    }
                }
            } else {
                // A null or empty selection cancels the delete without any message.
                args.setCancel(true);
            }
        }
    }

}
