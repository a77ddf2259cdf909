// Stand-in for the Kingdee Cosmic platform's ListSelectedRow: a row picked in a list (its primary key and name).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object primaryKeyValue;
    private String name;
    private int rowKey;

    /** The row's index in the list's grid. */
    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
