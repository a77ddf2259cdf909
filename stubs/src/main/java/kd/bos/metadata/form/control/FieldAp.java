// Stand-in for the Kingdee Cosmic platform's FieldAp: the layout of a field on a form, bound to the field definition.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {

    private String fieldId;
    private Field<?> field;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

}
