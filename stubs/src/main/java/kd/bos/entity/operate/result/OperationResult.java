// Stand-in for the Kingdee Cosmic platform's OperationResult: success, messages and validation errors of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private InteractionContext interactionContext;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        for (ValidateResult r : validateResult.getValidateErrors()) {
            infos.addAll(r.getAllErrorInfo());
        }
        return infos;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }
}
