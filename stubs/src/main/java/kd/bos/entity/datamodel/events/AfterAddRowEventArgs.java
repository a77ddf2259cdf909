// Stand-in for the Kingdee Cosmic platform's AfterAddRowEventArgs: rows were added to an entry of a form's model.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {

    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    /** The entry the rows were added to. */
    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
