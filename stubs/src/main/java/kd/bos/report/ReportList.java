// Stand-in for the Kingdee Cosmic platform's ReportList: the grid of a report's rows, with its hyperlink listeners and
// the cache of the report's query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends AbstractGrid {

    private static final ReportCache CACHE = new ReportCache();

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public ReportCache getReportCache() {
        return CACHE;
    }

    /** The rows the report shows. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public void selectAllRows() {
        selectRows(IntStream.range(0, rows.size()).toArray(), -1);
        getEntryState().setSelectAllRows(true);
    }

    public void clearSelection() {
        selectRows(new int[0], -1);
    }

    /**
     * The user clicks the hyperlink of a field on a row of the report (row counted from 0); the event gives the row as
     * the report grid numbers it, from 1.
     */
    public void hyperLinkClick(String fieldName, int row) {
        DynamicObject rowData = row < rows.size() ? rows.get(row) : null;
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row + 1, rowData);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(evt);
        }
    }
}
