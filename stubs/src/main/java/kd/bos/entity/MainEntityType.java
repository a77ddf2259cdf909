// Stand-in for the Kingdee Cosmic platform's MainEntityType: the type of a stored entity (bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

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

    /** The head fields of the entity (its entries and their fields left out) by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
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
}
