// Stand-in for the Kingdee Cosmic platform's BeforeCreateListColumnsArgs: the columns a list's grid is about to show;
// listeners may replace them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = new ArrayList<>(listColumns);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
