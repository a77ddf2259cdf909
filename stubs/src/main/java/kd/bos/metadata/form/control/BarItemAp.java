// Stand-in for the Kingdee Cosmic platform's BarItemAp: the design-time layout of a toolbar button and the operation it runs.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {

    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
