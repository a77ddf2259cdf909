// Stand-in for the Kingdee Cosmic platform's ProgressBar: while started, it asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll of a started bar: the listeners set the progress; returns the percent shown. */
    public int poll() {
        if (started) {
            ProgressEvent evt = new ProgressEvent(this);
            evt.setProgress(percent);
            for (ProgresssListener listener : new ArrayList<>(listeners)) {
                listener.onProgress(evt);
            }
            percent = evt.getProgress();
        }
        return percent;
    }
}
