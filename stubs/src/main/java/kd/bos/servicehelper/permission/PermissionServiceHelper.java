// Stand-in for the Kingdee Cosmic platform's PermissionServiceHelper: answers permission questions from rows in the store:
//   bos_user        (id, issuperuser)                 super users hold every permission;
//   perm_userperm   (user, app, entity, permitem, org) a grant of a permission item on an entity to a user, in one
//                                                      organisation (org empty or 0: in all of them); app empty
//                                                      means any application;
//   perm_permitem   (id, name)                         the permission items.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,issuperuser",
                new QFilter("id", "=", userId).toArray());
        return user != null && user.getBoolean("issuperuser");
    }

    /** The organisations (of the view type) in which the user holds the permission item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
                                                  String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, null);
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, appId, entityNumber, permItemId)) {
            long org = grant.getLong("org");
            if (org == 0L) {
                return new HasPermOrgResult(true, null);
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** As getAllPermOrgs in the default organisation view (grants here are per organisation, whatever the view). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return getAllPermOrgs(userId, null, appId, entityNumber, permItemId);
    }

    /** As getAllPermOrgs without the last flag (whether sub-organisations count; grants here are per organisation). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
                                                  String permItemId, boolean includeSub) {
        return getAllPermOrgs(userId, orgViewType, appId, entityNumber, permItemId);
    }

    /** Whether the user holds the permission item on the entity in some organisation of the view type. */
    public static boolean checkPermission(Long userId, String orgViewType, String appId, String entityNumber,
                                          String permItemId) {
        return checkPermission(userId, appId, entityNumber, permItemId);
    }

    /** Whether the user holds the permission item on the entity (in some organisation). */
    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        long user = userId == null ? 0L : userId;
        return isSuperUser(user) || !grants(user, appId, entityNumber, permItemId).isEmpty();
    }

    /** The name of the permission item, or its id when it is not listed. */
    public static String getPermItemNameById(String permItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("perm_permitem", "id,name",
                new QFilter("id", "=", permItemId).toArray());
        return item == null || item.getString("name") == null ? permItemId : item.getString("name");
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNumber, String permItemId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userperm", "user,app,entity,permitem,org",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber),
                        new QFilter("permitem", "=", permItemId)})) {
            String app = grant.getString("app");
            if (app == null || app.isEmpty() || app.equals(appId)) {
                result.add(grant);
            }
        }
        return result;
    }
}
