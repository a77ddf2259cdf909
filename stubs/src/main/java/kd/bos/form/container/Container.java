// Stand-in for the Kingdee Cosmic platform's Container: a control holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
