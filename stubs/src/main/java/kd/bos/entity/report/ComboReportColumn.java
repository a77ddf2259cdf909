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
}
