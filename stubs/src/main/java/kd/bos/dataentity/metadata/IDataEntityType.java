// Stand-in for the Kingdee Cosmic platform's IDataEntityType: a named type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();
}
