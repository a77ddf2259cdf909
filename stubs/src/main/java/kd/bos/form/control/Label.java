// Stand-in for the Kingdee Cosmic platform's Label: a control showing a text.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
