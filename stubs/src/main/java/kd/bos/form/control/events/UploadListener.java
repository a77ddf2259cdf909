// Stand-in for the Kingdee Cosmic platform's UploadListener: hears the files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
