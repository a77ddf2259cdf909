/*
 * Handles the Save operation of an analysis-system setting form. Before saving it copies the
 * "bytemplate" custom parameter into the save option variables. After a successful save it returns
 * data to the parent view, chosen by the parent's entity. A "pa_anasystemconfig" parent receives
 * "1", its refresh signal. A "bos_list" parent receives either the interaction context's custom
 * show parameters, for template creation, or the saved record's primary key.
 */
package kd.macc.faf.system;

import java.util.Map;

import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FAFAnalysisSystemPlugin extends AbstractFormPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save){
            Save save = (Save) args.getSource();
            String bytemplate = (String)getView().getFormShowParameter().getCustomParam("bytemplate");
            // Hands the flag to the save operation, null if the opener did not set it.
            save.getOption().setVariableValue("bytemplate",  bytemplate);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            if (args.getOperationResult().isSuccess()) {
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    String entityId = parentView.getEntityId();
                    if ("pa_anasystemconfig".equals(entityId)) {
                        getView().returnDataToParent("1");
                    } else if ("bos_list".equals(entityId)) {
                        // Only the exact string "true" selects the template branch.
                        String bytemplate = (String)getView().getFormShowParameter().getCustomParam("bytemplate");
                        if ("true".equals(bytemplate)) {
                            OperationResult operationResult = args.getOperationResult();
                            Map<String, String> parameter = operationResult.getInteractionContext().getCustShowParameter();
                            getView().returnDataToParent(parameter);
                        } else {
                            Object pkValue = this.getModel().getDataEntity().getPkValue();
                            getView().returnDataToParent(pkValue);
                        }
                    }
                }
            }
        }
    }
}
