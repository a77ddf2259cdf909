// Stand-in for the Kingdee Cosmic platform's LongProp: a long integer field (also the usual primary key).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements ISimpleProperty {

    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
