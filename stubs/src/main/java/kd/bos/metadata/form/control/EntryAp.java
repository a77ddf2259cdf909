// Stand-in for the Kingdee Cosmic platform's EntryAp: the layout of an entry grid, its columns being its field items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ContainerAp<Object> {

    /** The grid as the client gets it: its key and "columns" (one map per field item, in order). */
    public Map<String, Object> createControl() {
        List<Object> columns = new ArrayList<>();
        for (ControlAp<?> item : getItems()) {
            if (item instanceof EntryFieldAp) {
                columns.add(((EntryFieldAp) item).createColumn());
            }
        }
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", getKey());
        control.put("columns", columns);
        return control;
    }
}
