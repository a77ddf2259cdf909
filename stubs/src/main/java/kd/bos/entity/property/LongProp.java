// Stand-in for the Kingdee Cosmic platform's LongProp: a long integer field (also the usual primary key).
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
