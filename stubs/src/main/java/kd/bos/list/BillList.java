// Stand-in for the Kingdee Cosmic platform's BillList: the grid of a list view, with the rows picked in it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final IListView view;

    public BillList(IListView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view.getSelectedRows();
    }
}
