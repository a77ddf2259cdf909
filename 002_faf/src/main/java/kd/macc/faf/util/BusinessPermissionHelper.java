/*
 * Resolves which organization ids a user may act on for a permission item. getPermissionList asks
 * the permission service and, when the user holds permission over every organization, replaces
 * that flag with the full organization list. getUnionAppPermissionList tries the faf app first and
 * falls back to pa.
 */
package kd.macc.faf.util;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BusinessPermissionHelper {

    /**
     * 根据权限项标识获取对应权限组织列表
     */
    public static List<Long> getPermissionList(Long userId, String appId, String entityNumber, String permItemId) {
        HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, entityNumber, permItemId);
        List<Long> permissionOrgIds;
        // The same fixed code "15" is passed to both service calls.
        if (allPermOrg.hasAllOrgPerm()) {
            permissionOrgIds = OrgUnitServiceHelper.getAllOrg("15");
        } else {
            permissionOrgIds = allPermOrg.getHasPermOrgs();
        }
        return permissionOrgIds;
    }

    /**
     * 获取联合应用权限列表：先取 faf 应用的权限组织，为空时取 pa 应用的
     */
    public static List<Long> getUnionAppPermissionList(Long userId, String entityNumber, String permItemId) {
        List<Long> result = BusinessPermissionHelper.getPermissionList(userId, "faf", entityNumber, permItemId);
        // The pa result is returned as is, even when it is also empty.
        if (result == null || result.isEmpty()) {
            result = BusinessPermissionHelper.getPermissionList(userId, "pa", entityNumber, permItemId);
        }
        return result;
    }
}
