// Stand-in for the Kingdee Cosmic platform's ListGridViewAp: the grid view of a list.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListGridViewAp extends ContainerAp<Object> {

    private boolean showSelCheckbox = true;

    public boolean isShowSelCheckbox() {
        return showSelCheckbox;
    }

    public void setShowSelCheckbox(boolean showSelCheckbox) {
        this.showSelCheckbox = showSelCheckbox;
    }

}
