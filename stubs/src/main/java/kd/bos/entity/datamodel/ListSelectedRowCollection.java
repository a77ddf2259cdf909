// Stand-in for the Kingdee Cosmic platform's ListSelectedRowCollection: the rows picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The primary keys of the picked rows, in order. */
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
