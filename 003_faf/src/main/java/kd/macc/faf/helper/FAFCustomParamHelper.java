/*
 * Reads custom parameters of the faf application through the system parameter cache. Empty or
 * missing values fall back to a caller default, and the int overload also falls back when parsing
 * fails or the value is out of range. getVectorBatchLimit is the one named parameter built on that
 * overload.
 */
package kd.macc.faf.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 根据参数标识，获取自定义参数
 */
public final class FAFCustomParamHelper {

    private static final Log logger = LogFactory.getLog(FAFCustomParamHelper.class);

    /**
     * 自定义参数所属的应用
     */
    private static final String APP_ID = "faf";

    /**
     * 向量集向量方法查询批量值上限
     */
    private static final String KEY_VECTOR_BATCH_LIMIT = "vector_batch_limit";

    private FAFCustomParamHelper() {
    }

    /**
     * 获取应用ID
     */
    private static String getAppId() {
        return AppMetadataCache.getAppInfo(APP_ID).getId();
    }

    public static String getCustomParam(String key) {
        return getCustomParam(key, "");
    }

    public static String getCustomParam(String key, String defaultValue) {
        AppCustomParam appCustomParam = new AppCustomParam(getAppId(), Collections.singleton(key));
        Map<String, Object> param = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        // A missing key gives null here, and the isEmpty check below treats it like an empty
        // string.
        String value = (String) param.get(key);
        //参数取值为空,则返回参数默认值
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * 获取参数值，限制在min和max范围之内，超出范围将返回默认值。解析异常，返回默认值
     */
    public static int getCustomParam(String key, int defaultValue, int min, int max) {
        // The default is passed on as text, so an unset parameter parses back to exactly
        // defaultValue.
        String value = getCustomParam(key, String.valueOf(defaultValue));
        try {
            int intValue = Integer.parseInt(value);
            // Out-of-range values are replaced, not clamped. For example, 50 with min 100 returns
            // the default rather than 100.
            if (intValue < min || intValue > max) {
                return defaultValue;
            }
            return intValue;
        } catch (Exception e) {
            logger.error("parse " + key + " error", e);
            return defaultValue;
        }
    }

    public static int getVectorBatchLimit() {
        // Default 1000, accepted range 100 to 10000 inclusive.
        return getCustomParam(KEY_VECTOR_BATCH_LIMIT, 1000, 100, 10000);
    }
}
