// Stand-in for the Kingdee Cosmic platform's DynamicObjectType: a named type whose fields grow as they are set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private String alias;
    private IDataEntityType parent;
    private boolean dbIgnore;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias != null ? alias : name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The declared field of that name, or null; every field of a dynamic type is a DynamicProperty. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** A copy with its own property list; entries are copied too, other fields are shared. */
    @Override
    protected DynamicObjectType clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) p;
                DynamicObjectType itemCopy = entry.getItemType().clone();
                itemCopy.setParent(copy);
                DynamicCollectionProperty entryCopy = p instanceof SubEntryProp ? new SubEntryProp(p.getName(), itemCopy)
                        : p instanceof EntryProp ? new EntryProp(p.getName(), itemCopy)
                        : new DynamicCollectionProperty(p.getName(), itemCopy);
                entryCopy.setAlias(p.getAlias());
                entryCopy.setParent(copy);
                copy.properties.add(entryCopy);
            } else {
                copy.properties.add(p);
            }
        }
        return copy;
    }

    /** Re-reads the property list: properties without an owner get this type as owner. */
    public void createPropIndexsNoCache() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicProperty && p.getParent() == null) {
                ((DynamicProperty) p).setParent(this);
            }
        }
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Declares a simple field on first use; its type follows the first non-null value. */
    public synchronized void registerSimple(String field, Object value) {
        IDataEntityProperty p = properties.get(field);
        if (p == null && value instanceof DynamicObject) {
            addProperty(new BasedataProp(field, ((DynamicObject) value).getDataEntityType()));
        } else if (p == null) {
            addProperty(new DynamicProperty(field, value == null ? Object.class : value.getClass()));
        } else if (value != null && p.getPropertyType() == Object.class && p instanceof DynamicProperty) {
            ((DynamicProperty) p).setPropertyType(value.getClass());
        }
    }

    public synchronized void registerCollection(String field, DynamicObjectType itemType) {
        if (properties.get(field) == null) {
            addProperty(itemType instanceof SubEntryType ? new SubEntryProp(field, itemType) : new EntryProp(field, itemType));
            itemType.setParent(this);
        }
    }

    /** The item type of an entry field, declared on first use. */
    public synchronized DynamicObjectType entryType(String field) {
        IDataEntityProperty p = properties.get(field);
        if (p instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) p).getItemType();
        }
        DynamicObjectType item = this instanceof EntryType ? new SubEntryType(field) : new EntryType(field);
        registerCollection(field, item);
        return item;
    }
}
