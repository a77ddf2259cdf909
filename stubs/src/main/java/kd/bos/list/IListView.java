// Stand-in for the Kingdee Cosmic platform's IListView: a shown list of an entity's rows, with the rows picked in it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The entity whose rows the list shows. */
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();
}
