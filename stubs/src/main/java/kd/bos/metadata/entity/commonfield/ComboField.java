// Stand-in for the Kingdee Cosmic platform's ComboField: a combo field definition (its items, maximum value length).
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {

    private int maxLength;
    private List<ComboItem> items = new ArrayList<>();

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
