// Stand-in for the Kingdee Cosmic platform's ProgressEvent: a progress bar asks its listeners how far the work is
// (source: the bar); a listener sets the percent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
