// Stand-in for the Kingdee Cosmic platform's ComboItem: one item (caption, value) of a combo field.
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComboItem && Objects.equals(value, ((ComboItem) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
