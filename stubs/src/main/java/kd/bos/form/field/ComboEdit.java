// Stand-in for the Kingdee Cosmic platform's ComboEdit: the edit control of a combo field, with the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** Replaces the items the combo offers. */
    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }
}
