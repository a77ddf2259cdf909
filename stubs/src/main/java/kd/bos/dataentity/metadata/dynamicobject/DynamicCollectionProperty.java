// Stand-in for the Kingdee Cosmic platform's DynamicCollectionProperty: an entry field holding rows of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    /** The row type; public because project code reads the field directly. */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    @Override
    public boolean isCollection() {
        return true;
    }
}
