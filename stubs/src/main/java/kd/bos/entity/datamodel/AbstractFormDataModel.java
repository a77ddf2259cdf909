// Stand-in for the Kingdee Cosmic platform's AbstractFormDataModel: a form's data model over one data entity of the
// form's entity type. A key is an entry field when an entry's row type declares it, else a head field; a key
// declared nowhere and set on a row goes to the form's only entry. A reference field set by id gets the stored row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;
import kd.bos.exception.KDBizException;

public abstract class AbstractFormDataModel implements IDataModel {

    private MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;

    /** A model over a new, empty entity of that number. */
    protected AbstractFormDataModel(String entityNumber) {
        this.dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        this.dataEntity = new DynamicObject(dataEntityType);
    }

    /** A model over the given entity (e.g. a stored row). */
    protected AbstractFormDataModel(MainEntityType dataEntityType, DynamicObject dataEntity) {
        this.dataEntityType = dataEntityType;
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * The host's part after the form plug-ins' getEntityType: the model takes the entity type they gave; its data is
     * made anew of that type with the values it had (entry rows as rows of the new type's entries).
     */
    public void changeEntityType(MainEntityType type) {
        DynamicObject old = dataEntity;
        dataEntityType = type;
        dataEntity = new DynamicObject(type);
        copyValues(old, dataEntity);
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            if (to.getDataEntityType().getProperties().get(e.getKey()) instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    copyValues(row, rows.addNew());
                }
            } else {
                to.set(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(dataEntityType);
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[rowCount];
        for (int r = 0; r < rowCount; r++) {
            rows.addNew().set("seq", rows.size());
            created[r] = rows.size() - 1;
        }
        dataChanged = dataChanged || rowCount > 0;
        afterAddRow(entryKey, created);
        return created;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = rows.addNew();
        if (at < rows.size() - 1) {
            rows.remove(rows.size() - 1);
            rows.add(at, row);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        afterAddRow(entryKey, new int[] {at});
        return at;
    }

    /** Tells the listeners of the rows added (not while initialising). */
    private void afterAddRow(String entryKey, int[] rowIndexes) {
        if (initDepth > 0 || rowIndexes.length == 0) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[rowIndexes.length];
        for (int i = 0; i < rowIndexes.length; i++) {
            added[i] = new RowDataEntity(rowIndexes[i], rows.get(rowIndexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(dataEntityType.getProperties().get(entryKey), added);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        dataChanged = dataChanged || !rows.isEmpty();
        rows.clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                dataChanged = true;
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            change(dataEntity, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null && dataEntityType.getProperties().get(key) == null) {
            entry = onlyEntry(key);
        }
        if (entry == null) {
            change(dataEntity, key, value, 0);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new KDBizException(String.format("entry %s has no row %d", entry, rowIndex));
        }
        change(rows.get(rowIndex), key, value, rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        if (size == 0) {
            return -1;
        }
        return Math.min(currentRows.getOrDefault(entryKey, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<String> fields = setter.getFields();
        int[] created = new int[setter.getCount()];
        for (int r = 0; r < created.length; r++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            for (String field : fields) {
                row.set(field, reference(row, field, setter.getValue(field, r)));
            }
            created[r] = rows.size() - 1;
        }
        dataChanged = dataChanged || created.length > 0;
        afterAddRow(entryKey, created);
        return created;
    }

    /** The entry whose row type declares the key, or null (a head field, or declared nowhere). */
    private String entryOf(String key) {
        if (dataEntityType.getProperties().get(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().get(key) != null) {
                return p.getName();
            }
        }
        // "field_id": the id of the reference field "field", in the entry the field is in
        return key.endsWith("_id") && key.length() > 3 ? entryOf(key.substring(0, key.length() - 3)) : null;
    }

    private String onlyEntry(String key) {
        String only = null;
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            if (p instanceof EntryProp) {
                if (only != null) {
                    throw new KDBizException(String.format("field %s is declared on no entry of %s", key,
                            dataEntityType.getName()));
                }
                only = p.getName();
            }
        }
        if (only == null) {
            throw new KDBizException(String.format("%s has no entry for field %s", dataEntityType.getName(), key));
        }
        return only;
    }

    private void change(DynamicObject entity, String key, Object value, int rowIndex) {
        Object old = entity.get(key);
        IDataEntityProperty property = entity.getDataEntityType().getProperties().get(key);
        value = reference(entity, key, value);
        if (property instanceof kd.bos.entity.property.MuliLangTextProp && value instanceof String) {
            value = new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        } else if (property instanceof kd.bos.entity.property.TextProp && value != null && !(value instanceof String)) {
            value = String.valueOf(value); // a text field holds text (e.g. the id of a row picked in an F7)
        }
        if (property instanceof kd.bos.entity.property.MulBasedataProp && (value == null || value instanceof Object[])) {
            value = mulBasedataRows((kd.bos.entity.property.MulBasedataProp) property, entity, (Object[]) value);
        }
        entity.set(key, value);
        if (initDepth > 0 || Objects.equals(old, value)) {
            return;
        }
        dataChanged = true;
        property = entity.getDataEntityType().getProperties().get(key);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(rowIndex, entity, old, value)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    /** The value of a field: for a reference field given the id of a row, the stored row. */
    private static Object reference(DynamicObject entity, String key, Object value) {
        IDataEntityProperty property = entity.getDataEntityType().getProperties().get(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return MemoryStore.get().load(((BasedataProp) property).getBaseEntityId(), value);
        }
        return value;
    }

    /** A multi-select base-data field set by the ids of the chosen rows: one row per id, its "fbasedataid" the row. */
    private static DynamicObjectCollection mulBasedataRows(kd.bos.entity.property.MulBasedataProp property,
            DynamicObject entity, Object[] ids) {
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                property.getItemType(), entity);
        for (Object id : ids == null ? new Object[0] : ids) {
            DynamicObject row = new DynamicObject(property.getItemType());
            DynamicObject chosen = MemoryStore.get().load(property.getBaseEntityId(), id);
            row.set("fbasedataid", chosen != null ? chosen : id);
            rows.add(row);
        }
        return rows;
    }
}
