// Stand-in for the Kingdee Cosmic platform's BeforeCreateListDataProviderArgs: a list is about to create what reads its
// rows; a plug-in may give its own data provider.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    /** The provider a plug-in gave, or null (the list's own). */
    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
