// Stand-in for the Kingdee Cosmic platform's BeforeClosedEvent: the form is about to close; a plug-in may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
