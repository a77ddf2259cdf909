// Stand-in for the Kingdee Cosmic platform's SortAndFilterEvent: one column of a report and whether the user may sort
// and filter by it.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private String columnName;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
