// Stand-in for the Kingdee Cosmic platform's login-side DispatchServiceHelper: calls a platform service of an app
// through kd.bos.servicehelper.DispatchServiceHelper (services registered by the start or a test).
package kd.bos.login.service;

public class DispatchServiceHelper {

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName, params);
    }
}
