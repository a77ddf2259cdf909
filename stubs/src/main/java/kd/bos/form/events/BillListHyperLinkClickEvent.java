// Stand-in for the Kingdee Cosmic platform's BillListHyperLinkClickEvent: a hyperlink of a list's grid was clicked, on
// a row of the list.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex, null);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
