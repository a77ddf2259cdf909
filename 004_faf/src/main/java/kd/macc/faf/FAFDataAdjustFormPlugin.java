/*
 * Opens the data adjustment bill that produced one detail row of an analysis model. openF7 reads
 * the row's subexeclogid from the model's detail table, finds that sub-log in pa_adexeclog to get
 * the bill id ad_pk, and shows pa_dataadjust with that id in view mode on a new main tab. A
 * missing detail row or sub-log raises KDBizException instead of opening anything.
 */
package kd.macc.faf;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

import org.jetbrains.annotations.NotNull;

/**
 * The class declares no overrides; its one member is the static helper, callable from any form
 * plugin whose view should host the bill.
 */
public class FAFDataAdjustFormPlugin extends AbstractBillPlugIn {

    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId,
        @NotNull Long dataId) {
        String logDetailParentEntity = "pa_adexeclog";
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModelId);
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        // dataId is the id of a row in the detail table whose number the model reports, not a bill
        // id.
        DynamicObject detailData = QueryServiceHelper.queryOne(detailEntityNumber, "subexeclogid",
            new QFilter[] {new QFilter("id", QCP.equals, dataId)});
        Long ad_pk = null;
        if (detailData != null) {
            DynamicObject subLog = QueryServiceHelper.queryOne(logDetailParentEntity, "ad_pk", new QFilter[] {
                new QFilter("id", QCP.equals, detailData.get("subexeclogid"))});
            if (subLog != null) {
                ad_pk = subLog.getLong("ad_pk");
                // 打开单据
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setPkId(ad_pk);
                formShowParameter.setFormId("pa_dataadjust");
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                abstractFormPlugin.getView().showForm(formShowParameter);
                return;
            }
            throw new KDBizException(ResManager.loadKDString("调整日志中找不到相关调整单据。",
                "FAFDataAdjustFormPlugin_0", "macc-faf-formplugin", new Object[0]));
        }
        // Unlike the sub-log case above, this message is a fixed English text, not a localized
        // resource.
        throw new KDBizException("detail data not exist");
    }

}
