// Stand-in for the Kingdee Cosmic platform's MulBasedataDynamicObjectCollection: the value of a multi-select base-data
// field, one row per chosen base-data row (its "fbasedataid" field).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }
}
