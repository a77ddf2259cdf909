// Stand-in for the Kingdee Cosmic platform's BasedataEdit: the edit control of a reference field; picking its value
// opens a look-up list (F7) of the referenced entity, after the listeners' beforeF7Select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private String baseEntityId;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Tells the listeners that the F7 is about to open; false when one cancelled it. */
    public boolean fireBeforeF7Select(BeforeF7SelectEvent evt) {
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
            if (evt.isCancel()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the field's F7 (as the user's click on its button does): the listeners' beforeF7Select may narrow it or
     * cancel it; the look-up list of the base entity is then shown.
     */
    public void click() {
        ListShowParameter list = CoreShowFormHelper.createShowListForm(getBaseEntityId(), this instanceof MulBasedataEdit);
        int row = getEntryKey() == null ? 0 : Math.max(0, getView().getModel().getEntryCurrentRowIndex(getEntryKey()));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), row, list);
        if (fireBeforeF7Select(evt)) {
            list.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
            getView().showForm(list);
        }
    }

    /** The field of the form's model this control edits. */
    public IDataEntityProperty getProperty() {
        DynamicObjectType owner = getView().getModel().getDataEntityType();
        if (getEntryKey() != null) {
            owner = owner.entryType(getEntryKey());
        }
        return owner.getProperties().get(getFieldKey());
    }

    /** The entity whose rows the F7 offers. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
