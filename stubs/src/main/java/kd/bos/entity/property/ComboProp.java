// Stand-in for the Kingdee Cosmic platform's ComboProp: a text field whose values come from a fixed list of items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp implements ISimpleProperty {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }
}
