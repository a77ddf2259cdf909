// Stand-in for the Kingdee Cosmic platform's IComplexProperty: a field holding a reference to a row of another type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    /** the type of the referenced rows */
    IDataEntityType getComplexType();
}
