/*
 * Lists mapping relationships within an analysis system. It refuses to open when the organization
 * check fails and limits rows to the analysis system passed in the anaSystemId custom parameter.
 * It also forwards that parameter to any bill it opens and refreshes a parent configuration view
 * after a successful delete.
 */
package kd.macc.faf.system;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.helper.OrgHelper;

public class FAFMappingRelationshipList extends AbstractListPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        Object source = preOpenFormEventArgs.getSource();
        if(source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            // Checks against the analysis system setting app. On failure the open is cancelled
            // with the message OrgHelper builds for the same show parameter.
            if (!OrgHelper.checkPermission((FormShowParameter) source, "pa_anasystemsetting")){
                //校验所属组织数据是否有权限
                preOpenFormEventArgs.setCancel(true);
                preOpenFormEventArgs.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_anasystemsetting"));
                return;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        //设置过滤条件
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        // A missing, zero or negative id adds no filter, so the list then shows rows of every
        // analysis system.
        if(anaSystemId != null && anaSystemId > 0 ){
            QFilter filter = new QFilter ("anasystem","=", anaSystemId);
            setFilterEvent.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        //打开单据详情
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if(anaSystemId != null && anaSystemId > 0 ){
            // Carries the same id into the opened bill, so the detail form is scoped to the same
            // analysis system as this list.
            args.getParameter().setCustomParam("anaSystemId",anaSystemId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // 删除成功后刷新上级的分析体系配置页面
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView anaSystemConfigView = this.getView().getParentView();
            // Only a parent whose entity is pa_anasystemconfig is refreshed. updateView reloads
            // it, and sendFormAction passes the parent's resulting updates along with this view's
            // response.
            if (anaSystemConfigView != null && "pa_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
                anaSystemConfigView.updateView();
                this.getView().sendFormAction(anaSystemConfigView);
            }
        }
    }
}
