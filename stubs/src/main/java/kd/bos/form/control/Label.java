// Stand-in for the Kingdee Cosmic platform's Label: a control showing a text.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    /** Shows the text: the view's client is asked to show it (recorded, as its control calls are). */
    public void setText(String text) {
        this.text = text;
        if (getView() != null) {
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).invokeControlMethod(getKey(), "setText", text);
        }
    }
}
