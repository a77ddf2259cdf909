// Stand-in for the Kingdee Cosmic platform's ProgresssListener: asked by a running progress bar for the progress.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
