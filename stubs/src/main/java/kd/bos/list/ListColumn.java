// Stand-in for the Kingdee Cosmic platform's ListColumn: a column of a list's grid on one field of the list's entity.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private String fieldKey;
    private boolean columnOrder = true;
    private boolean columnFilter = true;

    public ListColumn() {
    }

    public ListColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public boolean isColumnOrder() {
        return columnOrder;
    }

    @Override
    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    @Override
    public boolean isColumnFilter() {
        return columnFilter;
    }

    @Override
    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }
}
