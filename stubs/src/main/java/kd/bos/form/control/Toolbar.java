// Stand-in for the Kingdee Cosmic platform's Toolbar: a bar of items; an upload item tells the upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploaded files (their URLs in the file service) through the toolbar. */
    public void upload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
        }
    }
}
