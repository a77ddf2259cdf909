/*
 * Resolves the current user's permissions through the platform permission service for pages of
 * this app. getPermOrgSet reports whether the user may act in all organizations or only in a
 * listed set for an entity. The checkPermission overloads decide whether a form may open, and
 * getCancelFormMessage builds the matching denial text. An empty application or form app id falls
 * back to faf, and super users and lookup lists are let through before any permission item is
 * checked.
 */
package kd.macc.faf.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 多组织工具类
 *
 */
public class OrgHelper {


    /**
     * 按实体对应的权限项获取用户有权限的组织。
     **/
    public static PermOrgResult getPermOrgSet(String entityNumber, String application) {
        // The default is applied before the app id lookup, which runs even for super users.
        if (StringUtils.isEmpty(application)) {
            application = "faf";
        }
        String appId = AppMetadataCache.getAppInfo(application).getAppId();
        long userId = RequestContext.get().getCurrUserId();
        // A super user gets an all-organization result without consulting any permission item.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return new PermOrgResult(true);
        }
        String permItemId;
        // Specific entity numbers map to their own permission item ids, and pa_businessrule and
        // pa_businessplan share one. Any other entity falls back to the same item id that
        // checkPermission uses for list and view pages.
        switch (entityNumber) {
            case "pa_businessexecute":
                permItemId = "2CI3WE0KMBD3";
                break;
            case "pa_dataextracting":
                permItemId = "2CI3NUT68N64";
                break;
            case "pa_reversalexecute":
                permItemId = "2CI4F0+REUWU";
                break;
            case "pa_businessrule":
            case "pa_businessplan":
                permItemId = "2CI4T/D4LCAW";
                break;
            case "pa_dataadjust":
                permItemId = "2CI46LC4VXM=";
                break;
            default:
                permItemId = "47150e89000000ac";

        }
        // When the service reports all-organization permission, its organization list is
        // discarded. Callers should therefore test hasAllOrgPerm before reading getPermOrgs.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15",
                appId, entityNumber, permItemId);
        if (permOrgResult.hasAllOrgPerm()) {
            return new PermOrgResult(true);
        } else {
            return new PermOrgResult(false, permOrgResult.getHasPermOrgs());
        }
    }

    /**
     * Holds either an all-organization flag or an explicit organization set. The set is empty when
     * the service returned null or no organizations.
     */
    public static class PermOrgResult {
        private boolean allOrgPerm;
        private Set<Long> permOrgs = new HashSet<>(1);

        public PermOrgResult(boolean allOrgPerm) {
            this.allOrgPerm = allOrgPerm;
        }

        /**
         * Copies the list into the set, which drops duplicate ids; a null list leaves the set
         * empty.
         */
        public PermOrgResult(boolean allOrgPerm, List<Long> permOrgList) {
            this.allOrgPerm = allOrgPerm;
            if (permOrgList != null) {
                permOrgs.addAll(permOrgList);
            }
        }

        public boolean hasAllOrgPerm() {
            return allOrgPerm;
        }

        public Set<Long> getPermOrgs() {
            return this.permOrgs;
        }
    }

    /**
     * 权限校验总入口
     */
    public static boolean checkPermission(FormShowParameter parameter, String entityNum) {
        // Only lookup lists bypass the check. Other list parameters go on to the view permission
        // below.
        if (parameter instanceof ListShowParameter) {
            // 引用列表不需要权限控制
            if (((ListShowParameter) parameter).isLookUp()) {
                return true;
            }
        }
        Long userId = RequestContext.get().getCurrUserId();
        String appId = parameter.getAppId();
        appId = StringUtils.isEmpty(appId) ? "faf" : appId;
        String permitItemId;
        // Any list, or a form opened in VIEW status, is checked against the view item. Every other
        // status, edit included, is checked against the second item, so edit mode is treated like
        // add mode.
        if (parameter instanceof ListShowParameter || OperationStatus.VIEW == parameter.getStatus()) {
            // 查询界面
            permitItemId = "47150e89000000ac";
        } else {
            // 新增界面
            permitItemId = "47156aff000000ac";
        }
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permitItemId);
    }

    /**
     * 按指定权限项校验权限
     */
    public static boolean checkPermission(FormShowParameter parameter, String entityNum, String permitItemId) {
        // Uses the same lookup bypass and app fallback as the two-argument overload, but checks
        // the item the caller passes in.
        if (parameter instanceof ListShowParameter) {
            // 引用列表不需要权限控制
            if (((ListShowParameter) parameter).isLookUp()) {
                return true;
            }
        }
        Long userId = RequestContext.get().getCurrUserId();
        String appId = parameter.getAppId();
        appId = StringUtils.isEmpty(appId) ? "faf" : appId;
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permitItemId);
    }

    /**
     * 获取无权限提示语
     */
    public static String getCancelFormMessage(FormShowParameter parameter, String entityNum) {
        String permitItemName;
        // Uses the same list-or-VIEW split as the two-argument checkPermission, so the message
        // names the permission that was actually checked.
        if (parameter instanceof ListShowParameter || OperationStatus.VIEW == parameter.getStatus()) {
            // 查询界面
            permitItemName = ResManager.loadKDString("\u67e5\u8be2", "OrgHelper_0", "macc-faf-common");
        } else {
            // 新增界面
            permitItemName = ResManager.loadKDString("\u65b0\u589e", "OrgHelper_1", "macc-faf-common");
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        LocaleString displayName = dataEntityType.getDisplayName();
        // Falls back to the entity's internal name when the display name is missing or empty.
        String name = null != displayName && StringUtils.isNotEmpty(displayName.toString()) ? displayName.toString()
                : dataEntityType.getName();
        return ResManager.loadKDString("\u65e0\u201c%1$s\u201d\u7684\u201c%2$s\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OrgHelper_2", "macc-faf-common",name, permitItemName);
    }

    /**
     * 获取无权限提示语
     */
    public static String getCancelFormMessage(String entityNum, String permitItemId) {
        // The item name is looked up by id, which pairs this overload with the three-argument
        // checkPermission.
        String permitItemName = PermissionServiceHelper.getPermItemNameById(permitItemId);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        LocaleString displayName = dataEntityType.getDisplayName();
        String name = null != displayName && StringUtils.isNotEmpty(displayName.toString()) ? displayName.toString()
                : dataEntityType.getName();
        return ResManager.loadKDString("\u65e0\u201c%1$s\u201d\u7684\u201c%2$s\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "OrgHelper_2", "macc-faf-common",name, permitItemName);
    }
}
