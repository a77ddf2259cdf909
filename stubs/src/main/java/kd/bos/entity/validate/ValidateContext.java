// Stand-in for the Kingdee Cosmic platform's ValidateContext: what a validator runs for (entity, operation, rules).
package kd.bos.entity.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {

    private final List<Map<String, Object>> validationMeta;
    private final String entityKey;
    private final String operateKey;
    private final OperateOption option;

    public ValidateContext(List<Map<String, Object>> validationMeta, String entityKey, String operateKey,
            OperateOption option) {
        this.validationMeta = validationMeta;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
    }

    public List<Map<String, Object>> getValidationMeta() {
        return validationMeta;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
