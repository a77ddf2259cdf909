// Stand-in for the Kingdee Cosmic platform's FlexProp: a flex field (a row of flexible auxiliary dimensions).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {

    public FlexProp() {
        setPropertyType(DynamicObject.class);
    }

    public FlexProp(String name) {
        super(name, DynamicObject.class);
    }

    private long flexTypeId;

    /** The flex type: 1 assistant dimensions, 2 accounting dimensions. */
    public long getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(long flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
