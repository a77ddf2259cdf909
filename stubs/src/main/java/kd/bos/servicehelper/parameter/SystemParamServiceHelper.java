// Stand-in for the Kingdee Cosmic platform's SystemParamServiceHelper: application parameters kept per application.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();

    public static void saveAppParameter(String appId, String key, Object value) {
        APP_PARAMS.computeIfAbsent(appId, k -> new HashMap<>()).put(key, value);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return APP_PARAMS.getOrDefault(appParam.getAppId(), new HashMap<>()).get(key);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(APP_PARAMS.getOrDefault(appParam.getAppId(), new HashMap<>()));
    }

    /** The application's parameters asked for by key, as text; keys without a value are left out. */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> loadAppCustomParameterFromCache(AppCustomParam appCustomParam) {
        Map<String, Object> params = APP_PARAMS.getOrDefault(appCustomParam.getAppId(), new HashMap<>());
        Map<String, Object> result = new HashMap<>();
        for (String key : appCustomParam.getSearchKeySet()) {
            Object value = params.get(key);
            if (value != null) {
                result.put(key, value.toString());
            }
        }
        return (Map<String, V>) result;
    }
}
