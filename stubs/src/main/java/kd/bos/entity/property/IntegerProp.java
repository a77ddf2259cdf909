// Stand-in for the Kingdee Cosmic platform's IntegerProp: an integer field; new entities get its default (0 if none).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    public IntegerProp(String name) {
        super(name, Integer.class);
    }

    public Object getDefValue() {
        return getDefaultValue() != null ? getDefaultValue() : 0;
    }
}
