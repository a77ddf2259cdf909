// Stand-in for the Kingdee Cosmic platform's DynamicProperty: a field of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private String alias;
    private Class<?> propertyType = Object.class;
    private IDataEntityType parent;
    private Object defaultValue;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.alias = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /** Whether the field has no column (its value is not stored). */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The value a new entity gets for this field (null when none). */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }
}
