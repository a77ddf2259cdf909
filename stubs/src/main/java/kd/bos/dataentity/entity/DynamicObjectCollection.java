// Stand-in for the Kingdee Cosmic platform's DynamicObjectCollection: a list of rows of one entry type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private DynamicObject parent;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The number of rows. */
    public int getRowCount() {
        return size();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    /** The rows removed from this collection since it was made. */
    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        deleteRows.add(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        if (removed) {
            deleteRows.add((DynamicObject) row);
        }
        return removed;
    }

    @Override
    public void clear() {
        deleteRows.addAll(this);
        super.clear();
    }
}
