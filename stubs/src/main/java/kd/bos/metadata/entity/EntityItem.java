// Stand-in for the Kingdee Cosmic platform's EntityItem: an item (entity or field) of design-time entity metadata;
// T is the runtime type the item becomes.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> {

    private String id;
    private String key;
    private LocaleString name;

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
}
