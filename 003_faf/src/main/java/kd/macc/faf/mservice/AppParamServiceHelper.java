/*
 * Reads the faf application's syncdata_orgsize parameter from the platform's cached application
 * custom parameters and returns it as an int. The method falls back to 5000 when the parameter is
 * missing, lies outside 1..100000, or cannot be read or parsed.
 */
package kd.macc.faf.mservice;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 应用参数服务抽象
 */
public class AppParamServiceHelper {

    /**
     * 获取同步核算主体到平台的数据数量 加载 faf 应用参数 syncdata_orgsize (同步核算主体到平台的数据数量) 默认为 5000 有效范围为（0，100000]
     * @return int
     */
    public static int getSyncDataOrgSize(){
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
            AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Stream.of("syncdata_orgsize").collect(Collectors.toSet()));
            Map<String, String> customParameterFromCache = loadAppCustomParameterFromCache(appCustomParam);
            // A missing key takes the same path as a stored "5000", so the range check below still
            // applies.
            String sizeStr = customParameterFromCache.getOrDefault("syncdata_orgsize", "5000");
            int size = Integer.parseInt(sizeStr);
            // Example: a stored 0 or 200000 fails this check and yields 5000, while 100000 is
            // returned as is.
            if (0 < size && size <= 100000){
                return size;
            }

            return 5000;
        }catch (Exception ex){
            // Any failure is logged and answered with the default rather than rethrown, so callers
            // always get a usable size. This covers an unknown app, where getId is called on a
            // null AppInfo, and a non-numeric value.
            LogFactory.getLog(AppParamServiceHelper.class).error("faf.exeption",ex);
            return 5000;
        }
    }

    /**
     * 加载应用参数
     * @param appCustomParam 查询应用参数
     * @return Map Map (key, value)
     */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam appCustomParam) {
        return SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
    }
}
