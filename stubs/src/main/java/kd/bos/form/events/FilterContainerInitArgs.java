// Stand-in for the Kingdee Cosmic platform's FilterContainerInitArgs: a list's filter panel is being set up; plug-ins
// may change its columns (their values, their defaults).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent filterContainerInitEvent) {
        super(source);
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return filterContainerInitEvent.getSchemeFilterColumns();
    }
}
