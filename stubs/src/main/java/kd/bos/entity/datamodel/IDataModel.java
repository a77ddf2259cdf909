// Stand-in for the Kingdee Cosmic platform's IDataModel: a form's data (one entity: head fields and entries of rows),
// read and written by field key.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** A head field's value, or an entry field's value on the entry's current row. */
    Object getValue(String key);

    /** An entry field's value on that row (a head field's value when the key is a head field). */
    Object getValue(String key, int rowIndex);

    /** Sets a head field (or an entry field on the entry's current row); a change is told to the listeners. */
    void setValue(String key, Object value);

    /** Sets an entry field on that row; a change is told to the listeners. */
    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    /** The focused row of the entry, -1 when it has no rows. */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /** Starts initialising: until the matching endInit, changes are not told to the listeners. */
    void beginInit();

    void endInit();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
