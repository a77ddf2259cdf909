// Stand-in for the Kingdee Cosmic platform's SaveServiceHelper: writes rows to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            MemoryStore.get().save(row.getDataEntityType().getName(), row);
        }
        return dataEntities;
    }

    /** Saves the entities as rows of the type's entity; the primary keys of the saved rows. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject row = (DynamicObject) dataEntities[i];
            MemoryStore.get().save(type.getName(), row);
            pks[i] = row.getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
