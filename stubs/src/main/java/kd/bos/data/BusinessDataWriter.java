// Stand-in for the Kingdee Cosmic platform's BusinessDataWriter: writes data entities straight to the store (no
// operation, plug-ins or validation).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;

public class BusinessDataWriter {

    /** Saves each entity as a row of the type's entity (null slots are skipped); new entities get an id. */
    public static void save(IDataEntityType type, Object[] dataEntities) {
        for (Object entity : dataEntities) {
            if (entity != null) {
                MemoryStore.get().save(type.getName(), (DynamicObject) entity);
            }
        }
    }
}
