// Stand-in for the Kingdee Cosmic platform's ICollectionProperty: a field holding rows of an item type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
