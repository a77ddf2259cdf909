// Stand-in for the Kingdee Cosmic platform's BusinessDataReader: reads stored rows by id into a given type (the
// fields of that type only).
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class BusinessDataReader {

    /** The stored rows of the type's entity with those ids, in id order; ids without a row are skipped. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type, Boolean loadReferenceData) {
        List<DynamicObject> rows = new ArrayList<>(pkArray.length);
        for (Object pk : pkArray) {
            DynamicObject stored = MemoryStore.get().load(type.getName(), pk);
            if (stored != null) {
                DynamicObject row = project(stored, type);
                row.getDataEntityState().setFromDatabase(true);
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static DynamicObject project(DynamicObject stored, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        row.setPkValue(stored.getPkValue());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection target = row.getDynamicObjectCollection(p.getName());
                for (DynamicObject item : stored.getDynamicObjectCollection(p.getName())) {
                    target.add(project(item, itemType));
                }
            } else if (stored.getValues().containsKey(p.getName())) {
                row.set(p.getName(), stored.get(p.getName()));
            }
        }
        return row;
    }
}
