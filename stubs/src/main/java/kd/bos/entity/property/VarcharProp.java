// Stand-in for the Kingdee Cosmic platform's VarcharProp: a text field (also a text primary key).
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {

    public VarcharProp() {
        setPropertyType(String.class);
    }

    public VarcharProp(String name) {
        super(name, String.class);
    }
}
