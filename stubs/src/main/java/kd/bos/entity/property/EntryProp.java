// Stand-in for the Kingdee Cosmic platform's EntryProp: an entry (row collection) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
