// Stand-in for the Kingdee Cosmic platform's BeforeFilterF7SelectEvent: the look-up list (F7) of a filter column (by
// field name) is about to open; listeners may narrow its rows by filters, or cancel it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** The filters the F7 applies (callers add to this list). */
    public List<QFilter> getQfilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
