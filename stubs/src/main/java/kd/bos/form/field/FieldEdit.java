// Stand-in for the Kingdee Cosmic platform's FieldEdit: the edit control of a field, in the entry it belongs to.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;
    private String fieldKey;
    private IDataModel model;
    private boolean mustInput;

    /** The caption of the control's field, as the form's entity declares it (else its key). */
    public LocaleString getDisplayName() {
        IDataModel m = model != null ? model : getView() == null ? null : getView().getModel();
        IDataEntityProperty property = m == null ? null : m.getDataEntityType().getProperties().get(getKey());
        LocaleString name = property == null ? null : property.getDisplayName();
        return name == null ? new LocaleString(getKey()) : name;
    }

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

    private LocaleString caption;

    /** The caption shown for the field, when changed at run time (null: as the entity declares it). */
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
