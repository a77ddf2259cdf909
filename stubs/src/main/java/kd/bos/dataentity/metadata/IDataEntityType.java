// Stand-in for the Kingdee Cosmic platform's IDataEntityType: a named type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    @Override
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    /** Whether the type has no table of its own. */
    default boolean isDbIgnore() {
        return false;
    }
}
