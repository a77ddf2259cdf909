// Stand-in for the Kingdee Cosmic platform's OrgUnitServiceHelper: organisations from bos_org in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The root is the organisation without a parent; 0 when there is none. */
    public static long getRootOrgId() {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter("parent", "is null", null).toArray(), "id", 1);
        return pks.isEmpty() ? 0L : Long.parseLong(pks.get(0).toString());
    }

    /** The ids of all organisations in bos_org (the store keeps no view memberships, so the view number is not read). */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_org", null, "id", -1)) {
            ids.add(Long.parseLong(pk.toString()));
        }
        return ids;
    }
}
