// Stand-in for the Kingdee Cosmic platform's BaseDataServiceHelper: base-data visibility by org over the in-memory store.
// A row is visible to an org when its createorg or useorg is that org, or when it has neither (shared by all).
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return getBaseDataIdInFilter(entityNumber, Collections.singletonList(orgId));
    }

    public static QFilter getBaseDataFilter(String entityNumber, Collection<Long> orgIds, boolean includeUnassigned) {
        return getBaseDataIdInFilter(entityNumber, orgIds);
    }

    /** A filter "id in (visible ids)"; its value is the set of visible ids. */
    public static QFilter getBaseDataIdInFilter(String entityNumber, Long orgId) {
        return getBaseDataIdInFilter(entityNumber, Collections.singletonList(orgId));
    }

    private static QFilter getBaseDataIdInFilter(String entityNumber, Collection<Long> orgIds) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : MemoryStore.get().rows(entityNumber).values()) {
            Object createOrg = orgId(row, "createorg");
            Object useOrg = orgId(row, "useorg");
            if ((createOrg == null && useOrg == null) || orgIds.contains(createOrg) || orgIds.contains(useOrg)) {
                ids.add(row.getPkValue());
            }
        }
        return new QFilter("id", QCP.in, ids);
    }

    private static Long orgId(DynamicObject row, String field) {
        if (!row.containsProperty(field)) {
            return null;
        }
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "0".equals(value.toString()) || value.toString().isEmpty()) {
            return null;
        }
        return Long.valueOf(value.toString());
    }
}
