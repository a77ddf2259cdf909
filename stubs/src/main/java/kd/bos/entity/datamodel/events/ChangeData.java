// Stand-in for the Kingdee Cosmic platform's ChangeData: one changed value (row, row entity, old and new value).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The entry row changed (0 for a head field). */
    public int getRowIndex() {
        return rowIndex;
    }

    /** The entity (head or entry row) holding the field. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
