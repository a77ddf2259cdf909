/*
 * Checks the current user's rights on the pa_anasystemsetting permission entity, with the app
 * taken from the form being shown and defaulting to pa when it has none. One method returns the
 * organisations granted for a permission item, null meaning all. The others answer yes or no,
 * either for an item id or for an operation key mapped to one.
 */
package kd.macc.faf.designer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SupplementaryPermissionServiceHelper {
    
    private static final String PERM_ITEM_ID_MODEL_TABLE_QUERY = "3KAS06ROI392";
    
    /**
     * Operation keys to permission item ids: both import operations share one item, the three
     * export operations share the model table query item, and delete has its own.
     */
    private static final Map<String, String> permMap = new HashMap<>();
    
    static {
        permMap.put("importdata", "3KARYJAP3HYW");
        permMap.put("importdetails", "3KARYJAP3HYW");
        permMap.put("exportlist", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("exportdetails", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("exportlist_expt", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("delete", "3KAS2BWOHZ7/");
    } 
    
    /**
     * 获取有权查询模型表数据的核算组织
     *
     * @param view
     * @return
     */
    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view) {
        return getImportDataToModelAllPermOrgs(view, PERM_ITEM_ID_MODEL_TABLE_QUERY);
    }
    
    /**
     * 获取有权查询模型表数据的核算组织
     *
     * @param view
     * @param permItemId
     * @return
     */
    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();

        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = "pa";
        }

        if (PermissionServiceHelper.isSuperUser(currUserId))
            // 超级管理员有全部组织权限,返回null
            return null;

        String appPk = AppMetadataCache.getAppInfo(appId).getAppId();
        // 权限实体 - 模型维度值管理
        String entityNumber = "pa_anasystemsetting";
        HasPermOrgResult permOrgs =  PermissionServiceHelper.getAllPermOrgs(currUserId,
                "15", appPk, entityNumber, permItemId);
        // 校验是否有全部组织的权限
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        } else {
            // A new set, so callers may change it without touching the service result.
            return new HashSet<>(permOrgs.getHasPermOrgs());
        }
    }
    
    /**
     * Unlike the organisation lookup, there is no super user shortcut here; the permission service
     * decides alone.
     */
    public static boolean checkPermission(IFormView view, String permItemId) {

        long currUserId = RequestContext.get().getCurrUserId();

        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = "pa";
        }

        String appPk = AppMetadataCache.getAppInfo(appId).getAppId();
        
        // 权限实体 - 模型维度值管理
        String entityNumber = "pa_anasystemsetting";

        return PermissionServiceHelper.checkPermission(currUserId, "15", appPk, entityNumber, permItemId);
    }
    
    
    
    public static boolean checkPerm(IFormView view, String operateKey) {
        String permPk = permMap.get(operateKey);
        // Operations with no mapped item are allowed without a check, so any key other than the
        // six in permMap passes.
        if(permPk == null) {
            return true;
        }
        return checkPermission(view, permPk);
    }
}
