// Stand-in for the Kingdee Cosmic platform's FieldEdit: the edit control of a field, in the entry it belongs to.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;
    private String fieldKey;
    private IDataModel model;
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    /** Whether the user must fill the field in. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field the control edits (its own key unless set). */
    public String getFieldKey() {
        return fieldKey != null ? fieldKey : getKey();
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
