// Stand-in for the Kingdee Cosmic platform's ListGridView: the grid view of a list, with or without its row check boxes.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {

    private boolean showSelCheckbox = true;

    public boolean isShowSelCheckbox() {
        return showSelCheckbox;
    }

    public void setShowSelCheckbox(boolean showSelCheckbox) {
        this.showSelCheckbox = showSelCheckbox;
    }
}
