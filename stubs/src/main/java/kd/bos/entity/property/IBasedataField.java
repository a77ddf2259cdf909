// Stand-in for the Kingdee Cosmic platform's IBasedataField: a field that references base data of another type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IBasedataField {

    IDataEntityType getComplexType();
}
