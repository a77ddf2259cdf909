// Stand-in for the Kingdee Cosmic platform's BeforeImportDataEventArgs: one row of an import file before it is taken
// in; a plug-in may cancel it with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    /** The row as read from the file: field -> value (a reference as {"number": ...}). */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** A message why the row is refused, for that entry row (-1: the head) of the row at that index. */
    public void addCancelMessage(int index, int entryRowIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
