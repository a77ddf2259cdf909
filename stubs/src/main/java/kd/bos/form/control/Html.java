// Stand-in for the Kingdee Cosmic platform's Html: a control showing HTML content.
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
    }
}
