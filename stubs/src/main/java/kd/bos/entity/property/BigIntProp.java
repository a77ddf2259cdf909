// Stand-in for the Kingdee Cosmic platform's BigIntProp: a big integer field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
        setPropertyType(Long.class);
    }

    public BigIntProp(String name) {
        super(name, Long.class);
    }
}
