// Stand-in for the Kingdee Cosmic platform's RefProp: a field of referenced base data that a reference field also loads.
package kd.bos.entity.property;

public class RefProp {

    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
