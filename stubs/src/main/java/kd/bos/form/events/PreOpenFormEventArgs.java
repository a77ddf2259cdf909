// Stand-in for the Kingdee Cosmic platform's PreOpenFormEventArgs: told to a form's plug-ins before the form opens;
// a plug-in may cancel the opening, with a message (or a notice form) shown instead.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private String cancelMessage;
    private String cancelFormShowParameter;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public void setCancelFormShowParameter(String cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
