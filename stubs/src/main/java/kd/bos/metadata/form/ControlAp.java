// Stand-in for the Kingdee Cosmic platform's ControlAp: the design-time layout of a form control (its place under a
// parent, visibility and lock states, look); T is the runtime control it becomes.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;
    private String visible;
    private String lock;
    private String backColor;
    private int grow = 1;
    private int shrink = 1;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The id of the container this control sits in. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The states in which the control is visible ("init,new", "default", "" for never...). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The states in which the control is locked. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The runtime control this layout becomes, known by its key. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
