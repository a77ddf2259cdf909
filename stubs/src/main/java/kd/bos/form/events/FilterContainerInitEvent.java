// Stand-in for the Kingdee Cosmic platform's FilterContainerInitEvent: the columns a list's filter panel starts with.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
