// Stand-in for the Kingdee Cosmic platform's IDataEntityProperty: a named, typed field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    @Override
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    default boolean isCollection() {
        return false;
    }

    /** Whether the field has a default value for new entities. */
    default boolean hasDefaultValue() {
        return false;
    }

    /** This field's value on the given data entity (a DynamicObject). */
    default Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(getName());
    }

    /** This field's value on the given data entity (a DynamicObject), read without checks. */
    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    /** Sets this field's value on the given data entity (a DynamicObject). */
    default void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }
}
