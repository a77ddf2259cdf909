// Stand-in for the Kingdee Cosmic platform's EntryProp: an entry (row collection) field.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.validate.IValueComparator;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** An entry counts as empty when it has no rows. */
    public IValueComparator getValueComparator() {
        return value -> value == null || ((Collection<?>) value).isEmpty();
    }
}
