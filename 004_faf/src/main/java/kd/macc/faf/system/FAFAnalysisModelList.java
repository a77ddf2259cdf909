/*
 * List page plugin for analysis models. It blocks opening when the `pa_anasystemsetting`
 * permission check fails. When an `anaSystemId` custom parameter is non-zero, it limits the list
 * and newly opened bills to that analysis system. It turns a delete into a confirmation dialog,
 * and refreshes a parent `pa_anasystemconfig` view after a successful delete. While a page is
 * packaged, it fills the table number and name view columns for rows that lack a "pa_" table
 * number.
 */
package kd.macc.faf.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.mservice.ModelCommonServiceHelper;

/**
 * @description 分析模型列表页
 */
public class FAFAnalysisModelList extends AbstractListPlugin {

    // 打开视图前动作
    @SuppressWarnings("rawtypes")
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            // When the permission check fails, the form is cancelled with the helper's message
            // instead of opening.
            if (!OrgHelper.checkPermission(showParameter, "pa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_anasystemsetting"));
            }
        }
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    @Override
    public void setFilter(SetFilterEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        // A null or 0 system id adds no filter, so every model is listed.
        if ((anaSystemId != null) && (anaSystemId != 0)) {
            QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if ((anaSystemId != null) && (anaSystemId != 0)) {
            // Passes the system id to the opened bill under the "analysis_system" key.
            e.getParameter().setCustomParam("analysis_system", anaSystemId);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("delete".equals(operate.getOperateKey())) {
            ListSelectedRowCollection sels = args.getListSelectedData();
            // Delete is allowed only for exactly one selected row; none or several rows cancel
            // with a tip.
            if (sels == null || sels.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择单条数据进行操作。", "FAFAnalysisModelList_0", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object sourceName = operate.getParameter().get("sourceName");
            // When called without sourceName "MessageCallBackType", the delete is cancelled and a
            // confirm dialog is shown, registered with this operate under "contentChange". A call
            // that carries that source name skips the dialog and deletes.
            if (!"MessageCallBackType".equals(sourceName)) {

                ModelBusinessDynamic dynamic = ModelBusinessDynamic
                        .create(sels.get(0).getPrimaryKeyValue());
                String message;
                // The warning is stronger when any database already holds synced data for the
                // model.
                if (dynamic.anyDbExsitData()) {
                    message = ResManager.loadKDString("删除分析模型会删除已同步数据且无法恢复，请确认是否删除？", "FAFAnalysisModelList_1",
                            "macc-faf-formplugin", new Object[0]);
                } else {
                    message = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "FAFAnalysisModelList_2",
                            "macc-faf-formplugin", new Object[0]);
                }
                operate.getOption().removeVariable("ishasright");
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Delete, new ConfirmCallBackListener("contentChange", operate));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful delete refreshes the parent, and only when the parent is the
        // `pa_anasystemconfig` form.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                String entityId = parentView.getEntityId();
                if ("pa_anasystemconfig".equals(entityId)) {
                    parentView.updateView();
                    this.getView().sendFormAction(parentView);
                }
            }
        }

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {
            // Rows with a blank table number, or one not starting with "pa_", are recomputed from
            // the cached model record's five table fields, with one cache load per such row.
            if (StringUtils.isBlank(row.getString("tablenumberview"))
                    || !row.getString("tablenumberview").startsWith("pa_")) {
                DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(row.getPkValue(), "pa_analysismodel",
                        "databasetype,tablenumber,tablename,tablenumberck,tablenameck");
                row.set("tablenumberview", ModelCommonServiceHelper.getTableNumberView(model));
                row.set("tablenameview", ModelCommonServiceHelper.getTableNameView(model));
            }
        }
    }

}
