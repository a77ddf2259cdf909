// Stand-in for the Kingdee Cosmic platform's SetFilterEvent: a list (or one of its filter columns, by field name) is
// about to read its rows; plug-ins add filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** The field of the filter column asking (null when the list itself asks). */
    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
