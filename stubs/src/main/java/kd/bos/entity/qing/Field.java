// Stand-in for the Kingdee Cosmic platform's Qing Field: one column offered to Qing (key, name, type, entity).
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private LocaleString name;
    /** The number of its QingFieldType. */
    private int fieldType;
    private String entity;
    private String refEntity;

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

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** The entity a reference column points to. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }
}
