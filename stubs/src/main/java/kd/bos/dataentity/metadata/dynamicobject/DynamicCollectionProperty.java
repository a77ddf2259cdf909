// Stand-in for the Kingdee Cosmic platform's DynamicCollectionProperty: an entry field holding rows of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public boolean isCollection() {
        return true;
    }
}
