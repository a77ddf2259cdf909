// Stand-in for the Kingdee Cosmic platform's ItemClassTypeEdit: the edit control of an item-class type field (the
// entity a multi-type reference field points to).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeEdit extends FieldEdit {

    /** The field of the form's model this control edits. */
    public IDataEntityProperty getProperty() {
        DynamicObjectType owner = getView().getModel().getDataEntityType();
        if (getEntryKey() != null) {
            owner = owner.entryType(getEntryKey());
        }
        return owner.getProperties().get(getFieldKey());
    }
}
