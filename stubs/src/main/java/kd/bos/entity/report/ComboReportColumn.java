// Stand-in for the Kingdee Cosmic platform's ComboReportColumn: a column showing a value by its combo item's name.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    private int comboShowStyle;
    private kd.bos.entity.property.ComboProp fieldProperty;

    public int getComboShowStyle() {
        return comboShowStyle;
    }

    /** How the value is shown (ComboPropShowStyle: its title, its value...). */
    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    public kd.bos.entity.property.ComboProp getFieldProperty() {
        return fieldProperty;
    }

    /** The combo field the column shows. */
    public void setFieldProperty(kd.bos.entity.property.ComboProp fieldProperty) {
        this.fieldProperty = fieldProperty;
    }
}
