// Stand-in for the Kingdee Cosmic platform's IDataModel: a form's data (one entity: head fields and entries of rows),
// read and written by field key.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    /** The field of that name on the head or an entry of the model's entity, or null. */
    default kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name) {
        return getDataEntityType().getAllFields().get(name);
    }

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

    /** The form's data entity; the flag (whether to read the whole entity) does not matter in the stand-in. */
    DynamicObject getDataEntity(boolean includeEntry);

    /** Replaces the form's data with a new, empty entity of the form's type. */
    void createNewData();

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    /** Appends an empty row to the entry; returns its index. */
    int createNewEntryRow(String entryKey);

    /** Inserts an empty row into the entry at that index; returns the index. */
    int insertEntryRow(String entryKey, int rowIndex);

    /** Appends that many empty rows to the entry; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Appends one row per row of the setter, with its values; returns the new rows' indexes. */
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** Removes those rows of the entry. */
    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** Whether the data changed since it was created, loaded or saved. */
    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Whether the model holds its data (a sub page's model may not have loaded yet). */
    default boolean isDataLoaded() {
        return getDataEntity() != null;
    }

    /** Keeps the model's state for the page's next request; the model stays in this process, so it is kept already. */
    default void updateCache() {
    }
}
