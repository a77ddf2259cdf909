// Stand-in for the Kingdee Cosmic platform's BarItemAp: the design-time layout of a toolbar button, the operation it
// runs and, for a drop-down button, its items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {

    private String operationKey;
    private int operationStyle = 1;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** 0: a drop-down button (its items run the operations), 1: a plain button. */
    public int getOperationStyle() {
        return operationStyle;
    }

    public void setOperationStyle(int operationStyle) {
        this.operationStyle = operationStyle;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
