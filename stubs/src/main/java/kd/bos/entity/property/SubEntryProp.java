// Stand-in for the Kingdee Cosmic platform's SubEntryProp: an entry nested in the rows of an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp() {
    }

    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
