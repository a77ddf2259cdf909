// Stand-in for the Kingdee Cosmic platform's Field: a field of design-time entity metadata, with its table column;
// T is the runtime property the field becomes.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field<T extends DynamicProperty> extends EntityItem<T> {

    private String fieldName;
    private boolean mustInput;
    private boolean enableNull;
    private final Features features = new Features();
    private EntityMetadata entityMetadata;

    /** The table column of the field. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /** Whether the field takes part in import and export. */
    public Features getFeatures() {
        return features;
    }

    /** The entity metadata the field belongs to. */
    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The JDBC type (java.sql.Types) of the field's column. */
    public int getFieldDBType() {
        return Types.VARCHAR;
    }
}
