/*
 * Reads faf application parameters through the parameter cache, scoped to the root organization.
 * It also offers two boolean switches that default to true when the parameter is not set.
 */
package kd.macc.faf.common;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FAFSystemParamHelper {

    private static final String KEY_USE_ALGOX = "use_culcalgox";
    private static final String KEY_USE_CULCCACHE = "use_culccache";

    public static Boolean useAlgoX() {
        Object useAlgox = getParam(KEY_USE_ALGOX);
        // An unset parameter counts as enabled. A value that is not a Boolean fails the cast with
        // a ClassCastException.
        return useAlgox != null ? (Boolean)useAlgox : true;
    }

    public static Boolean useCalcCache() {
        Object useAlgox = getParam(KEY_USE_CULCCACHE);
        // Same default rule as useAlgoX: a missing value gives true.
        return useAlgox != null ? (Boolean)useAlgox : true;
    }

    public static Object getParam(String key) {
        AppParam appParam = getAppParam();
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    private static AppParam getAppParam() {
        // 应用编码
        AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
        String appId = appInfo.getId();
        // The scope is the faf app id, the root organization id and 0 as the third id. Each call
        // rebuilds it before reading the cache.
        return new AppParam(appId, Long.valueOf(OrgUnitServiceHelper.getRootOrgId()), Long.valueOf("0"));
    }
}
