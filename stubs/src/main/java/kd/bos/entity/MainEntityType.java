// Stand-in for the Kingdee Cosmic platform's MainEntityType: the type of a stored entity (bill or base data).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
