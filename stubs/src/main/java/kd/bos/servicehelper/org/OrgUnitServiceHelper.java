// Stand-in for the Kingdee Cosmic platform's OrgUnitServiceHelper: organisations from bos_org in the store.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The root is the organisation without a parent; 0 when there is none. */
    public static long getRootOrgId() {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter("parent", "is null", null).toArray(), "id", 1);
        return pks.isEmpty() ? 0L : Long.parseLong(pks.get(0).toString());
    }
}
