// Stand-in for the Kingdee Cosmic platform's FilterColumnAp: a filter column of a list filter panel, on one field.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class FilterColumnAp extends ControlAp<Object> {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

}
