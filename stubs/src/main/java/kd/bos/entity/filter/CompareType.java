// Stand-in for the Kingdee Cosmic platform's CompareType: one compare type a filter column offers (id, name, visible).
package kd.bos.entity.filter;

public class CompareType {

    private String id;
    private String name;
    private boolean visible = true;

    public CompareType() {
    }

    public CompareType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
