/*
 * Reads the use_algox application parameter from the parameter cache, for the given app at the
 * root organization, and reports it as a boolean.
 */
package kd.macc.faf.helper;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class SystemParamHelper {
    private static final Log logger = LogFactory.getLog(SystemParamHelper.class);
    /**
     * This field is shared by all callers: checkAlgoX sets it and getAppParam reads it. A direct
     * getParam call therefore uses whichever app id the last checkAlgoX call stored.
     */
    private static String APP_ID;
    private static final String KEY_USE_ALGOX = "use_algox";

    public static boolean checkAlgoX(String appId) {
        APP_ID = StringUtils.isNotEmpty(appId) ? appId : "faf";
        Object param = getParam(KEY_USE_ALGOX);
        logger.info(String.format("algoX button status : %s", param));
        // A missing parameter means false; any non-null value is cast to Boolean.
        if (param == null) {
            return false;
        }else {
            return (Boolean)param;
        }
    }

    public static Object getParam(String key) {
        AppParam appParam = getAppParam();
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    private static AppParam getAppParam() {
        AppInfo appInfo = AppMetadataCache.getAppInfo(APP_ID);
        String appId = appInfo.getId();
        return new AppParam(appId, "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
    }
}
