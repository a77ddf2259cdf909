// Stand-in for the Kingdee Cosmic platform's TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
    }

    public TextProp(String name) {
        super(name, String.class);
    }

    protected TextProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
