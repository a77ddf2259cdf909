// Stand-in for the Kingdee Cosmic platform's LargeTextEdit: the edit control of a large text field; its detail button
// calls detailClick.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends TextEdit {

    /** The user clicked the field's detail button. */
    public void detailClick(Map<String, Object> args) {
    }
}
