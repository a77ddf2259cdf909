// Stand-in for the Kingdee Cosmic platform's ItemClassEdit: the edit control of an item-class field (a reference to a
// row of the entity its type field names, picked as a reference field's value is), with the caption it shows.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ItemClassEdit extends BasedataEdit {

    private LocaleString caption;

    /** The caption the control shows (its field's caption until set). */
    public LocaleString getCaption() {
        return caption != null ? caption : getDisplayName();
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
