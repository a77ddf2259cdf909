// Stand-in for the Kingdee Cosmic platform's AbstractListPlugin: the base of list plug-ins (a form plug-in on a list
// view): it hears the list's filtering, the page of rows about to be shown, and the opening of a row's bill.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** The rows picked in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The list is about to read its rows; the plug-in may add filters. */
    public void setFilter(SetFilterEvent e) {
    }

    /** A filter column (by field name) is about to offer its values; the plug-in may add filters. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** A page of the list's rows is about to be shown; the plug-in may change their values. */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** A row is about to be opened in its bill form; the plug-in may add to the show parameter, or cancel. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
