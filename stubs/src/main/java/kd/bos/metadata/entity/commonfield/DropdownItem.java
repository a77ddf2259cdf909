// Stand-in for the Kingdee Cosmic platform's DropdownItem: an item of a drop-down toolbar button and the operation it runs.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class DropdownItem {

    private String key;
    private String operationKey;
    private LocaleString title;
    private boolean isSwitch;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public boolean isIsSwitch() {
        return isSwitch;
    }

    public void setIsSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }

}
