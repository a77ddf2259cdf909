package kd.macc.faf.designer.getv;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * GetV模型列表
 */
public class GetValueModelList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        if ("delete".equals(operate.getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData != null && !listSelectedData.isEmpty()) {
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作。", "GetValueModelList_0", "macc-faf-formplugin"));
                    args.setCancel(true);
                } else {
                    GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(listSelectedData.get(0).getPrimaryKeyValue());
                    if (dynamic.exsitTable()) {
                        GetValueModelMetaDesigner designer = GetValueModelMetaDesigner.create(dynamic);
                        //删除数据表
                        designer.delete();
                    }
                }
            } else {
                args.setCancel(true);
            }
        }
    }

}
