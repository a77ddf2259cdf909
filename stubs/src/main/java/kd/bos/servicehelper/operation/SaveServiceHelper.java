// Stand-in for the Kingdee Cosmic platform's SaveServiceHelper: writes rows to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            MemoryStore.get().save(row.getDataEntityType().getName(), row);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
