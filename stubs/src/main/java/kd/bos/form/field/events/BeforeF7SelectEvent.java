// Stand-in for the Kingdee Cosmic platform's BeforeF7SelectEvent: a reference field's look-up list (F7) is about to
// open (source: the field's control); listeners may narrow its rows by filters, or cancel it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row,
            FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    /** The field whose F7 opens. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The entry row of the field (0 for a head field). */
    public int getRow() {
        return row;
    }

    /** The show parameter of the F7 (a ListShowParameter). */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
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
