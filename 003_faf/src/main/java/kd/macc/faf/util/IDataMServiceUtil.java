/*
 * Wraps platform micro-service dispatch, optionally turning a JSON string reply into a typed
 * object, and raises a localized parameter error on demand.
 */
package kd.macc.faf.util;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/***
 * @Description  微服务调用工具
 **/
public class IDataMServiceUtil {

    private static final Log logger = LogFactory.getLog(IDataMServiceUtil.class);

    protected IDataMServiceUtil() {
    }

    public static <T> T invokeBizService(Class<T> jsonObjectClassType, String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // With no target class the raw reply is returned through an unchecked cast.
        if (jsonObjectClassType == null) {
            return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
        }
        // With a target class the reply must be a String, otherwise the cast throws; a null reply
        // returns null instead of being parsed.
        String result = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
        if (result != null) {
            return JSON.parseObject(result, jsonObjectClassType);
        }
        return null;
    }
    public static void throwException(boolean thrown) {
        if (thrown) {
            throw new KDBizException(ResManager.loadKDString("微服务请求参数错误", "IDataMServiceUtil_0", "macc-faf-common", new Object[0]));
        }
    }
}
