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

    private final List<kd.bos.form.field.events.BeforeF7ViewDetailListener> beforeF7ViewDetailListeners = new ArrayList<>();
    private boolean f7MultipleSelect;

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
        beforeF7ViewDetailListeners.add(listener);
    }

    /** Tells the listeners that the detail of the row with this id is about to open; false when one cancelled it. */
    public boolean fireBeforeF7ViewDetail(Object pkId) {
        kd.bos.form.field.events.BeforeF7ViewDetailEvent evt = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this, pkId);
        for (kd.bos.form.field.events.BeforeF7ViewDetailListener listener : new ArrayList<>(beforeF7ViewDetailListeners)) {
            listener.beforeF7ViewDetail(evt);
            if (evt.isCancel()) {
                return false;
            }
        }
        return true;
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    /** Whether the field's F7 lets the user pick several rows. */
    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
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

    private boolean f7BatchFill = true;
    private boolean batchFirePropChanged = true;

    public boolean isF7BatchFill() {
        return f7BatchFill;
    }

    /** Whether picking several rows in an entry's F7 fills the rows below (batch fill). */
    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    public boolean isBatchFirePropChanged() {
        return batchFirePropChanged;
    }

    /** Whether the rows filled by one pick fire their property changes in one batch. */
    public void setBatchFirePropChanged(boolean batchFirePropChanged) {
        this.batchFirePropChanged = batchFirePropChanged;
    }
}
