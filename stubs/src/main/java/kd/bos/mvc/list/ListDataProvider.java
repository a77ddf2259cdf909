// Stand-in for the Kingdee Cosmic platform's ListDataProvider: reads a list's rows (its entity's stored rows passing
// the list's filters), a page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;
    private final List<QFilter> qFilters = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The filters the rows must pass (the list's, set by the list). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    /** The rows from the start-th (0-based), at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = rows();
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        for (int i = Math.max(0, start); i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** How many rows the list has. */
    public int getMaxCount() {
        return rows().size();
    }

    private List<DynamicObject> rows() {
        return MemoryStore.get().query(entityId, qFilters.toArray(new QFilter[0]));
    }
}
