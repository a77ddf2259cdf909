// Stand-in for the Kingdee Cosmic platform's HyperLinkClickEvent: a hyperlink cell of a grid was clicked (source: the
// grid), on a field of a row.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final int rowIndex;
    private final DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The clicked row's data. */
    public DynamicObject getRowData() {
        return rowData;
    }
}
