// Stand-in for the Kingdee Cosmic platform's ContainerAp: the design-time layout of a container control with its child items.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {

    private List<ControlAp<?>> items = new ArrayList<>();
    private String direction;
    private boolean wrap;
    private String justifyContent;
    private String alignItems;
    private boolean collapsible;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public String getAlignItems() {
        return alignItems;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

}
