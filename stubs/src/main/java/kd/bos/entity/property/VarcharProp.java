// Stand-in for the Kingdee Cosmic platform's VarcharProp: a text field (also a text primary key).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty implements ISimpleProperty {

    public VarcharProp() {
        setPropertyType(String.class);
    }

    public VarcharProp(String name) {
        super(name, String.class);
    }
}
