// Stand-in for the Kingdee Cosmic platform's SearchEnterEvent: the text entered in a search box (source: the box).
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
