// Stand-in for the Kingdee Cosmic platform's Style: the style of a control (its margin).
package kd.bos.metadata.form;

public class Style {

    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

}
