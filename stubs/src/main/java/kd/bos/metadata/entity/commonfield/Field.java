// Stand-in for the Kingdee Cosmic platform's Field: a field of design-time entity metadata, with its table column;
// T is the runtime property the field becomes.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {

    private String fieldName;
    private boolean mustInput;
    private boolean enableNull;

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

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }
}
