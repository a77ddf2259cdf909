// Stand-in for the Kingdee Cosmic platform's ListShowParameter: the show parameter of a list; a look-up list is
// opened to pick rows (F7) rather than to maintain them.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private boolean lookUp;

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
