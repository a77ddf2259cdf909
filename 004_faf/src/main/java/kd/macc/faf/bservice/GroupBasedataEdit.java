/*
 * Edits a tree of grouped basic data and keeps it to at most five levels. preOpenForm cancels
 * opening a new record when the parent passed as tree_parent_id is already at level 5 or deeper.
 * beforeDoOperation blocks a Save when the record's own level exceeds 5. After a successful
 * SaveAndNew the parent id is put in the page cache, and afterCreateNewData of the next new record
 * reads it back to preset its parent.
 */
package kd.macc.faf.bservice;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;

/**
 * 分组基础资料编辑
 */
public class GroupBasedataEdit extends AbstractBillPlugIn {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        try {
            BaseShowParameter showParameter = (BaseShowParameter) e.getSource();
            // The depth check applies only to new records that were given a tree_parent_id map;
            // edits and opens without a parent skip it.
            if (showParameter.getBillStatus() == BillOperationStatus.ADDNEW) {
                Object treeParentId = showParameter.getCustomParam("tree_parent_id");
                if (treeParentId instanceof Map) {
                    Object parent = ((Map<String, Object>) treeParentId).get("value");
                    // The parent id is taken from the map's value entry, parsed as a Long via its
                    // text, and loaded from cache using this form's id as the entity.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(parent.toString()), showParameter.getFormId());
                    // A parent at level 5 would give the new child level 6, so opening is
                    // cancelled with a message. A parent at level 4 lets the form open.
                    if (dynamicObject.getLong("level") >= 5L) {
                        e.setCancelMessage(ResManager.loadKDString("最多只能创建5级。", "GroupBasedataEdit_0", "macc-faf-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
            }
        } catch (Exception ex) {
            throw FAFUtils.bizExption(ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This cache entry is written only by afterDoOperation after a successful SaveAndNew, so a
        // record opened fresh does not find it.
        Object tree_parent_id = getPageCache().get("parent_id");
        if (tree_parent_id != null) {
            this.getModel().setValue("parent", Long.valueOf(String.valueOf(tree_parent_id)));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // The level field is cast to Integer. A level of 6 blocks the save with a tip
        // notification, while 5 is still allowed.
        if ((source instanceof Save) && ((Integer) this.getModel().getValue("level")) > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("最多只能创建5级。", "GroupBasedataEdit_0", "macc-faf-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        if (args.getSource() instanceof SaveAndNew) {// 保存并新增成功后，缓存父级
            if (operationResult.isSuccess()) {
                // The parent id is stored as text, since the page cache holds strings;
                // afterCreateNewData parses it back with Long.valueOf.
                Object parent_id = this.getModel().getValue("parent_id");
                this.getPageCache().put("parent_id", String.valueOf(parent_id));
            }
        }
    }
}
