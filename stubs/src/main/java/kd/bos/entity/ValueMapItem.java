// Stand-in for the Kingdee Cosmic platform's ValueMapItem: one item (value and its caption) of a combo field's value list.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
