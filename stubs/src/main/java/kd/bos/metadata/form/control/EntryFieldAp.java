// Stand-in for the Kingdee Cosmic platform's EntryFieldAp: the layout of a field as a column of an entry grid.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.dao.MetadataDao;

public class EntryFieldAp extends FieldAp {

    private boolean fireUpdEvt;
    private boolean f7MultipleSelect;
    private boolean quickAddNew;
    private LocaleString width;

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /** The grid column: its data index (the field key), header, width and whether it is required. */
    public Map<String, Object> createColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("dataIndex", getKey());
        column.put("header", getName());
        column.put("width", width == null ? null : width.getLocaleValue());
        column.put("mustInput", getField() != null && getField().isMustInput());
        column.put("visible", Boolean.TRUE);
        return column;
    }

    /**
     * The edit control of the column: a reference edit (with its entity) for base-data fields, a text edit for text
     * fields, a combo edit (with the field's items) for combo fields, else a field edit.
     */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit;
        if (getField() instanceof BasedataField) {
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setBaseEntityId(MetadataDao.getNumberById(((BasedataField) getField()).getBaseEntityId()));
            edit = basedataEdit;
        } else if (getField() instanceof TextField) {
            edit = new TextEdit();
        } else if (getField() instanceof ComboField) {
            ComboEdit comboEdit = new ComboEdit();
            List<ComboItem> items = new ArrayList<>();
            for (kd.bos.metadata.entity.commonfield.ComboItem item : ((ComboField) getField()).getItems()) {
                items.add(new ComboItem(item.getCaption(), item.getValue()));
            }
            comboEdit.setComboItems(items);
            edit = comboEdit;
        } else {
            edit = new FieldEdit();
        }
        edit.setKey(getKey());
        return edit;
    }
}
