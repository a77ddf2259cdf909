package kd.macc.faf.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 公共服务：系统变量取值（当前用户的组织范围）
 */
public class FAFCommonServiceHelper {

    /** 业务单元视图 */
    private static final String ORG_VIEW_TYPE = "15";
    /** 指标实体 */
    private static final String ENTITY_FASINDEX = "pa_fasindex";
    /** 查询权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 当前用户所属部门及其全部下级组织
     */
    public static Set<Long> loadSelfOrgAndSubordinate() {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,entryentity.dpt.id as dpt",
                new QFilter("id", "=", userId).toArray())) {
            long dptId = row.getLong("dpt");
            if (dptId != 0L) {
                orgIds.add(dptId);
            }
        }
        // 逐层向下取下级组织
        Set<Long> parents = new HashSet<>(orgIds);
        while (!parents.isEmpty()) {
            Set<Long> children = new HashSet<>(16);
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                    new QFilter("parent", "in", parents).toArray())) {
                long orgId = org.getLong("id");
                if (orgIds.add(orgId)) {
                    children.add(orgId);
                }
            }
            parents = children;
        }
        return orgIds;
    }

    /**
     * 当前用户有查询权限的业务单元；有全部组织权限时为全部组织
     */
    public static Set<Long> loadUserHasPermOrgs() {
        long userId = RequestContext.get().getCurrUserId();
        AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
        String appId = appInfo == null ? "faf" : appInfo.getId();
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, ORG_VIEW_TYPE, appId,
                ENTITY_FASINDEX, PERM_ITEM_VIEW);
        if (!permOrgResult.hasAllOrgPerm()) {
            return new HashSet<>(permOrgResult.getHasPermOrgs());
        }
        Set<Long> orgIds = new HashSet<>(16);
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_org", null, null, -1)) {
            orgIds.add(Long.valueOf(pk.toString()));
        }
        return orgIds;
    }
}
