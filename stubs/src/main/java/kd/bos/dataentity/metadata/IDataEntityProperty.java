// Stand-in for the Kingdee Cosmic platform's IDataEntityProperty: a named, typed field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    default boolean isCollection() {
        return false;
    }
}
