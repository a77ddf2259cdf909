// Stand-in for the Kingdee Cosmic platform's PKFieldProp: a field that can hold a primary key (long or text).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class PKFieldProp extends FieldProp implements ISimpleProperty {

    public PKFieldProp() {
    }

    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
