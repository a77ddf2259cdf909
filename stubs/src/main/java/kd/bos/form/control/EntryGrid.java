// Stand-in for the Kingdee Cosmic platform's EntryGrid: an entry's grid control with its column controls and the
// fields it requires.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    /** The entry the grid shows (its key). */
    public String getEntryKey() {
        return getKey();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A click on a row of the grid (by the user, or asked for by a plug-in): the row listeners hear it. */
    public void entryRowClick(int row) {
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** The user clicks the hyperlink of a field on a row of the grid. */
    public void hyperLinkClick(String fieldName, int row, DynamicObject rowData) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row, rowData);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(evt);
        }
    }

    private final Set<String> mustInputFields = new LinkedHashSet<>();

    public void setMustInput(String fieldKey, boolean mustInput) {
        if (mustInput) {
            mustInputFields.add(fieldKey);
        } else {
            mustInputFields.remove(fieldKey);
        }
    }

    public Set<String> getMustInputFields() {
        return mustInputFields;
    }
}
