// Stand-in for the Kingdee Cosmic platform's HyperLinkClickArgs: a hyperlink of a list's grid is clicked; a plug-in may
// cancel the list's own handling (opening the row).
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
