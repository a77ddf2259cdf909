// Stand-in for the Kingdee Cosmic platform's FilterContainerSearchClickArgs: the user searches with the list's filter
// panel; the common filter picked ("FieldName" and "Value" lists).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
