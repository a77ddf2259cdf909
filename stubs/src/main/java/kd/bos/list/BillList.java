// Stand-in for the Kingdee Cosmic platform's BillList: the grid of a list view: the rows picked in it, its columns
// (one per field of the list's entity, as its listeners leave them) and the clicks on its hyperlinks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;

public class BillList extends AbstractGrid {

    private final IListView view;
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private List<IListColumn> showListColumns;

    public BillList(IListView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view.getSelectedRows();
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    /**
     * The user clicks the hyperlink of a field on a row of the list's page (row counted from 0): the list plug-ins'
     * billListHyperLinkClick hear it with the row; unless one cancels, the list opens the row in its bill form.
     */
    public void hyperLinkClick(String fieldName, int row) {
        ListView list = (ListView) view;
        ListSelectedRow current = new ListSelectedRow(list.showRows().get(row).getPkValue());
        current.setRowKey(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, row, current));
        for (AbstractFormPlugin plugin : list.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            list.showBill(current.getPrimaryKeyValue());
        }
    }

    /** The columns the grid shows: the list entity's head fields, as the listeners of their creation leave them. */
    public List<IListColumn> getShowListColumns() {
        if (showListColumns == null) {
            List<IListColumn> columns = new ArrayList<>();
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(view.getBillFormId()).getProperties()) {
                if (!(p instanceof EntryProp)) {
                    columns.add(new ListColumn(p.getName()));
                }
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            for (CreateListColumnsListener listener : new ArrayList<>(createListColumnsListeners)) {
                listener.createListColumns(args);
            }
            showListColumns = args.getListColumns();
        }
        return showListColumns;
    }
}
