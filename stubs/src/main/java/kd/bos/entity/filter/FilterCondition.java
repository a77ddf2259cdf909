// Stand-in for the Kingdee Cosmic platform's FilterCondition: the rows of a filter as saved in JSON ({"filterRow":[...]}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private String filter;

    /** The filter built from the rows, as text. */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
