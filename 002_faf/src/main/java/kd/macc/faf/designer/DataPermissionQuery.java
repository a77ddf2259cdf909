/*
 * Answers, for the current user, in which organisations a permission item on an entity is granted
 * and whether it is granted at all, checking each configured app. create hands out the instance
 * shared by the thread, and setAppId may swap the app list. getAllPermOrg or getOrgQFilter then
 * give organisation ids or an in-filter over them, with null meaning no restriction.
 */
package kd.macc.faf.designer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DataPermissionQuery {

    private final String viewSchemaNumber;
    private final Set<String> appIds = new HashSet<>();
    /**
     * Keyed by entity number plus permission item id; null answers are never stored, so they are
     * looked up again on each call.
     */
    private final Map<String, Set<Long>> cache = new HashMap<>();
    
    private DataPermissionQuery() {
        this.viewSchemaNumber = "15";
        appIds.add("faf");
        appIds.add("pa");
    }
    
    public static DataPermissionQuery create() {
        return (DataPermissionQuery) ThreadCache.get("faf.DataPermissionQuery",DataPermissionQuery::new,true);
    }
    
    public DataPermissionQuery setAppId(String...appId) {
        appIds.clear();
        // Cached sets belong to the old app list, so they are dropped with it.
        cache.clear();
        appIds.addAll(Arrays.asList(appId));
        return this;
    }
    
    public Set<Long> getAllPermOrg(String entityNum,String permItemId) {
        Set<Long> longSet = cache.get(entityNum+permItemId);
        if(longSet != null) {
            return longSet;
        }
        
        long currUserId = RequestContext.get().getCurrUserId();
        if(PermissionServiceHelper.isSuperUser(currUserId)) {
            return null;
        }
        Set<Long> set = new HashSet<>();
        for (String appId : appIds) {
            String id = AppMetadataCache.getAppInfo(appId).getId();
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currUserId,
                    viewSchemaNumber, id, entityNum, permItemId, true);
            // One app granting every organisation makes the answer unrestricted; otherwise the
            // sets are united, so faf giving {1,2} and pa giving {2,3} yields {1,2,3}.
            if (allPermOrgs.hasAllOrgPerm()) {
                return null;
            }
            set.addAll(allPermOrgs.getHasPermOrgs());
        }
        cache.put(entityNum+permItemId,set);
        return set;
    }
    
    public boolean checkPermission(String entityNum,String permItemId) {
        
        long currUserId = RequestContext.get().getCurrUserId();
        if(PermissionServiceHelper.isSuperUser(currUserId)) {
            return true;
        }

        for (String appId : appIds) {
            String id = AppMetadataCache.getAppInfo(appId).getId();
            boolean b = PermissionServiceHelper.checkPermission(currUserId, viewSchemaNumber, id, entityNum,permItemId);
            // A grant through any one app is enough.
            if (b) {
                return true;
            }
        }
        return false;
    }
    
    public Set<Long> getAllPermOrg(String entityNum) {
        return getAllPermOrg(entityNum,"47150e89000000ac");
    }
    
    public QFilter getOrgQFilter(String field,String entityNum) {
        Set<Long> allPermOrg = getAllPermOrg(entityNum);
        // Null tells the caller not to filter by organisation.
        if (allPermOrg==null) {
            return null;
        }
        return new QFilter(field,"in",allPermOrg);
    }
    
}
