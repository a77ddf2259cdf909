// Stand-in for the Kingdee Cosmic platform's AbstractListPlugin: the base of list plug-ins (a form plug-in on a list
// view): it hears the list's filtering, the page of rows about to be shown, and the opening of a row's bill.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.IndexModeSetEvent;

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

    /** The list's filter panel is being set up; the plug-in may change its columns. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The user searches with the filter panel. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** A filter column's F7 is about to open; the plug-in may narrow it. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** Whether the list pages its rows by index; the plug-in may set it. */
    public void setIndexMode(IndexModeSetEvent e) {
    }

    /** The list is about to create what reads its rows; the plug-in may give its own data provider. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** The list is about to use its entity's type; the plug-in may give a changed type. */
    public void billListGetEntityType(GetEntityTypeEventArgs e) {
    }

    /** A hyperlink of the list's grid is clicked; the plug-in may cancel the list's own handling. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
