// Stand-in for the Kingdee Cosmic platform's FormMetadata: design-time form metadata, a list of control layouts (the
// form root first), bound to the entity metadata it shows.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {

    private String id;
    private String key;
    private LocaleString name;
    private String bizappId;
    private String isv;
    private String isvSign;
    private String devType;
    private String entityId;
    private String modelType;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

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

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getIsvSign() {
        return isvSign;
    }

    public void setIsvSign(String isvSign) {
        this.isvSign = isvSign;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    /** The metadata id of the entity the form shows. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The form root: the first form layout among the items. */
    public FormAp getRootAp() {
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                return (FormAp) item;
            }
        }
        return null;
    }

    /** The control layout with that id, or null. */
    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> item : items) {
            if (Objects.equals(id, item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** Renumbers the items in their order (the index of each is its place in the list). */
    public void createIndex() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setIndex(i);
        }
    }

    public void createIndex(boolean rebuild) {
        createIndex();
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** What the designer saves: the form (key "formMeta"), its entity ("entityMeta") and the language ("lang"). */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("formMeta", this);
        content.put("entityMeta", entityMetadata);
        content.put("lang", lang);
        return content;
    }
}
