// Stand-in for the Kingdee Cosmic platform's IListColumn: a column of a list's grid, which the user may or may not sort
// and filter by.
package kd.bos.list;

public interface IListColumn {

    boolean isColumnOrder();

    void setColumnOrder(boolean columnOrder);

    boolean isColumnFilter();

    void setColumnFilter(boolean columnFilter);
}
