// Stand-in for the Kingdee Cosmic platform's MainEntityType: the type of a stored entity (bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class MainEntityType extends EntityType {

    private String dbRouteKey;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The declared field of that name, or null; every field of an entity type is a DynamicProperty. */
    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) super.getProperty(name);
    }

    /** The name the metadata always holds: as set, else the name in the entity's bos_entityobject row, else its number. */
    @Override
    public LocaleString getDisplayName() {
        if (super.getDisplayName() != null) {
            return super.getDisplayName();
        }
        List<DynamicObject> rows = MemoryStore.get().query("bos_entityobject", new QFilter("number", "=", getName()).toArray());
        String name = rows.isEmpty() ? null : rows.get(0).getString("name");
        return new LocaleString(name == null || name.isEmpty() ? getName() : name);
    }

    /** The head fields of the entity (its primary key, its entries and their fields left out) by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !p.getName().equals(getPrimaryKeyName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** Every field of the entity and of its entries (and their entries) by name; a head field wins a clash. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            fields.putIfAbsent(p.getName(), p);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(((EntryProp) p).getItemType(), fields);
            }
        }
    }

    /** The entity itself and its entries (and their entries) by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> entities) {
        if (type instanceof EntityType) {
            entities.putIfAbsent(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectEntities(((EntryProp) p).getItemType(), entities);
            }
        }
    }

    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return (MainEntityType) super.clone();
    }

    /** The database route of the entity's table. */
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** A field of the entity or of its entries, by name (a head field wins), or null. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    /**
     * A copy of this type with only the named head fields (and entries), plus the primary key; an entry name keeps
     * the whole entry, "entry.field" keeps that entry with those fields.
     */
    public MainEntityType getSubEntityType(Set<String> properties) {
        MainEntityType sub = new MainEntityType(getName());
        sub.setAlias(getAlias());
        sub.setDisplayName(getDisplayName());
        sub.setDBRouteKey(dbRouteKey);
        Map<String, Set<String>> entryFields = new LinkedHashMap<>();
        for (String p : properties) {
            int dot = p.indexOf('.');
            if (dot > 0) {
                entryFields.computeIfAbsent(p.substring(0, dot), k -> new LinkedHashSet<>()).add(p.substring(dot + 1));
            }
        }
        for (IDataEntityProperty p : getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                EntryProp entry = (EntryProp) p;
                if (properties.contains(name)) {
                    sub.getProperties().add(p);
                } else if (entryFields.containsKey(name)) {
                    DynamicObjectType item = new EntryType(entry.getItemType().getName());
                    item.setAlias(entry.getItemType().getAlias());
                    for (IDataEntityProperty ip : entry.getItemType().getProperties()) {
                        if (entryFields.get(name).contains(ip.getName()) || ip.getName().equals(item.getPrimaryKeyName())
                                || "seq".equals(ip.getName())) {
                            item.getProperties().add(ip);
                        }
                    }
                    EntryProp subEntry = new EntryProp(name, item);
                    subEntry.setAlias(entry.getAlias());
                    sub.addProperty(subEntry);
                    item.setParent(sub);
                }
            } else if (properties.contains(name) || name.equals(getPrimaryKeyName())) {
                sub.getProperties().add(p);
            }
        }
        return sub;
    }
}
