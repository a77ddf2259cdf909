package kd.macc.faf.budget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.budget.dto.AgentBudgetDataUploadDTO.FailedRowData;

/**
 * 预算上传失败明细（faf_budgetuploaderrdetail）：分录逐行列出 Excel 中失败的行号与失败原因。
 */
public class BudgetUploadErrorDetailFormPlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "faf_budgetuploaderrdetail";
    private static final String ENTRY = "entryentity";
    private static final String P_FAILED_ROWS = "failedRows";

    public static void open(IFormView view, List<FailedRowData> failedDataRows) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID);
        fsp.setCaption(ResManager.loadKDString("失败明细", "BudgetUploadErrorDetailFormPlugin_0", "macc-faf-formplugin"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(P_FAILED_ROWS, JSON.toJSONString(failedDataRows == null ? new ArrayList<>() : failedDataRows));
        view.showForm(fsp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String json = (String) this.getView().getFormShowParameter().getCustomParam(P_FAILED_ROWS);
        List<FailedRowData> rows = JSON.parseArray(json, FailedRowData.class);
        for (FailedRowData row : rows) {
            int index = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("rowindex", row.getRowIndex(), index);
            this.getModel().setValue("failmessage", row.getFailMessage(), index);
        }
    }
}
