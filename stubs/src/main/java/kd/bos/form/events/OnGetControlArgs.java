// Stand-in for the Kingdee Cosmic platform's OnGetControlArgs: the form is asked for a control its design does not
// hold; a plug-in may supply one.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
