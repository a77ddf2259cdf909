// Stand-in for the Kingdee Cosmic platform's FormOperate: an operation run from a form (its key and type), the source of
// the form's beforeDoOperation/afterDoOperation. Each operation type of the metadata is a subclass.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public class FormOperate {

    private String operateKey;
    private LocaleString operateName;
    private String entityId;
    private OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();

    /** Parameters the operation was asked with (e.g. by whoever invoked it). */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation's name as the user sees it (its key unless named). */
    public LocaleString getOperateName() {
        return operateName != null ? operateName : new LocaleString(operateKey);
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
