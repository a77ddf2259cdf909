/*
 * Shows a modal dialog with the result of a budget data upload. open serializes the upload DTO to
 * JSON into the form's custom parameter "uploadResult", and each handler rebuilds the DTO from
 * that string through getMappingDataUploadDTO. When new data is created, the DTO's status selects
 * the summary text for the "result_text" label. Clicking "detail" passes the failed rows to the
 * error-detail form. Any exception in either handler is rethrown through PluginExceptionHelper.
 */
package kd.macc.faf.budget;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.budget.dto.AgentBudgetDataUploadDTO;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

public class BudgetUploadResultFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("detail");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            AgentBudgetDataUploadDTO mappingDataUploadDTO = getMappingDataUploadDTO();
            String tip = "";
            // A status not listed below leaves tip empty, so the label is cleared. For example,
            // PARTIAL_SUCCESS with 8 successful and 2 failed rows fills the two placeholders with
            // 8 and 2.
            switch (mappingDataUploadDTO.getStatus()) {
                case SUCCESS:
                    tip = String.format(ResManager.loadKDString("文件上传全部成功：成功%s条，失败0条。", "BudgetUploadResultFormPlugin_0", "macc-faf-formplugin"), mappingDataUploadDTO.getSuccessDataRows().size());
                    // No row failed, so the entry point to the failure details is hidden.
                    getView().setVisible(false, "detail");
                    break;
                case PARTIAL_SUCCESS:
                    tip = String.format(ResManager.loadKDString("文件上传部分成功：成功%1$s条，失败%2$s条。", "BudgetUploadResultFormPlugin_1", "macc-faf-formplugin"), mappingDataUploadDTO.getSuccessDataRows().size(), mappingDataUploadDTO.getFailedDataRows().size());
                    break;
                case FAIL:
                    tip = String.format(ResManager.loadKDString("文件上传失败：成功0条，失败%s条。", "BudgetUploadResultFormPlugin_2", "macc-faf-formplugin"), mappingDataUploadDTO.getFailedDataRows().size());
                    break;
                default:
                    break;
            }
            Label resultTextLabel = getControl("result_text");
            resultTextLabel.setText(tip);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        try {
            if ("detail".equals(key)) {
                // The failed rows are rebuilt from the JSON parameter on each click, so the plugin
                // keeps no field state between requests.
                BudgetUploadErrorDetailFormPlugin.open(getView(), getMappingDataUploadDTO().getFailedDataRows());
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private AgentBudgetDataUploadDTO getMappingDataUploadDTO() {
        // Precondition: the form was opened with the "uploadResult" custom parameter, as open sets
        // it. Each call returns a freshly deserialized DTO.
        return SerializationUtils.fromJsonString((String)getView().getFormShowParameter().getCustomParam("uploadResult"), AgentBudgetDataUploadDTO.class);
    }

    /**
     * Opens the result form modally over the given view. The DTO travels as a JSON string so the
     * dialog can rebuild it on its own side.
     */
    public static void open(IFormView view, AgentBudgetDataUploadDTO mappingDataUploadDTO) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("faf_budgetuploadresult");
        formShowParameter.setCaption(ResManager.loadKDString("上传提示", "BudgetUploadResultFormPlugin_3", "macc-faf-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("uploadResult", SerializationUtils.toJsonString(mappingDataUploadDTO));
        view.showForm(formShowParameter);
    }
}
