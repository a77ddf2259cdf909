// Stand-in for the Kingdee Cosmic platform's EntityMetadata: design-time entity metadata, a list of items (the root
// entity first, then its fields).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private String id;
    private LocaleString name;
    private boolean enabled;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The root entity: the first entity among the items. */
    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof MainEntity) {
                return (MainEntity) item;
            }
        }
        return null;
    }

    /** The field with that key, or null. */
    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && Objects.equals(key, item.getKey())) {
                return (Field<?>) item;
            }
        }
        return null;
    }

    /** Renumbers the items in their order (the index of each is its place in the list). */
    public void createIndex(boolean rebuild) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setIndex(i);
        }
    }
}
