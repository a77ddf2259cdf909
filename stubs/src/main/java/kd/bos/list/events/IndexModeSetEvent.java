// Stand-in for the Kingdee Cosmic platform's IndexModeSetEvent: whether a list pages its rows by index (plug-ins set it).
package kd.bos.list.events;

public class IndexModeSetEvent {

    private boolean indexMode;

    public boolean isIndexMode() {
        return indexMode;
    }

    public void setIndexMode(boolean indexMode) {
        this.indexMode = indexMode;
    }
}
