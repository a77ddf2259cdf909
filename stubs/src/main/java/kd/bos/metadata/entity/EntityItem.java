// Stand-in for the Kingdee Cosmic platform's EntityItem: an item (entity or field) of design-time entity metadata,
// with its parent item and order; T is the runtime type the item becomes.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The id of the entity the item belongs to. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
