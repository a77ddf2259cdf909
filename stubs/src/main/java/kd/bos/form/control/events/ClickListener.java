// Stand-in for the Kingdee Cosmic platform's ClickListener: hears the clicks of a control (beforeClick may cancel).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
