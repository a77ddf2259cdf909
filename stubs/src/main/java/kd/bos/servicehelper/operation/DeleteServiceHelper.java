// Stand-in for the Kingdee Cosmic platform's DeleteServiceHelper: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : MemoryStore.get().query(entityName, filters)) {
            count += MemoryStore.get().delete(entityName, row.getPkValue());
        }
        return count;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.get().delete(type.getName(), pk);
        }
    }
}
