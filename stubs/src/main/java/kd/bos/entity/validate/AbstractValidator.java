// Stand-in for the Kingdee Cosmic platform's AbstractValidator: a validator run by the operation framework.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new OperateErrorInfo(getClass().getSimpleName(), message, dataEntity.getBillPkId()));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }
}
