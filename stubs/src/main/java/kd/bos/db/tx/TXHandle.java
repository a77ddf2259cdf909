// Stand-in for the Kingdee Cosmic platform's TXHandle: the outermost handle restores the store when rolled back.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> OUTER = new ThreadLocal<>();

    private final TXHandle outer;
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle() {
        outer = OUTER.get();
        if (outer == null) {
            OUTER.set(this);
            snapshot = MemoryStore.get().snapshot();
        } else {
            snapshot = null;
        }
    }

    public void commit() {
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (outer == null) {
            OUTER.remove();
            if (rollback) {
                MemoryStore.get().restore(snapshot);
            }
        }
    }
}
