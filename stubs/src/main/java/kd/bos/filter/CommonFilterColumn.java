// Stand-in for the Kingdee Cosmic platform's CommonFilterColumn: a column of a list's common filter, with the values it
// offers to pick from.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }
}
