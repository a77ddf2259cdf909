// Stand-in for the Kingdee Cosmic platform's UploadEvent: files were uploaded through a control (source: the control);
// their URLs in the file service.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
