// Stand-in for the Kingdee Cosmic platform's RequiredValidator: refuses data entities whose field is empty.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;

public class RequiredValidator extends AbstractValidator {

    private final IDataEntityProperty property;
    private final String fieldKey;
    private final String fieldName;
    private final IValueComparator comparator;
    private ValidateContext validateContext;

    public RequiredValidator(IDataEntityProperty property, String fieldKey, String fieldName, IValueComparator comparator) {
        this.property = property;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.comparator = comparator;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
        setEntityKey(validateContext.getEntityKey());
        setOperateKey(validateContext.getOperateKey());
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object value = property == null ? dataEntity.getValue(fieldKey) : property.getValue(dataEntity.getDataEntity());
            boolean empty = comparator != null ? comparator.isEmpty(value) : value == null || "".equals(value);
            if (empty) {
                addErrorMessage(dataEntity, String.format("请填写“%s”。", fieldName));
            }
        }
    }
}
