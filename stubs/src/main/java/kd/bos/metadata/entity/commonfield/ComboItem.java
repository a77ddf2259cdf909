// Stand-in for the Kingdee Cosmic platform's ComboItem (design-time): one item (order, caption, value) of a combo field definition.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private int seq;
    private LocaleString caption;
    private String value;
    private String imageKey;

    public ComboItem() {
    }

    public ComboItem(int seq, LocaleString caption, String value) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public String getImageKey() {
        return imageKey;
    }
}
