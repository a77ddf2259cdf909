/*
 * Writes one operation-log record for the faf application. It fills in the user, organization,
 * client IP and client type from the current request context, and stamps the current time. The app
 * id and the log service are looked up once, when the class loads, and then shared by all calls.
 */
package kd.macc.faf.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

@Deprecated
public class FAFOpLogUtil {
    private static final ILogService LOG_SERVICE = ServiceFactory.getService(ILogService.class);
    private static final String APP_ID = AppMetadataCache.getAppInfo("faf").getId();

    public static void log(String bizObjID, String opName, String opDescription) {
        AppLogInfo logInfo = new AppLogInfo();
        // The context is used without a null check, so a request context has to be present on the
        // calling thread.
        RequestContext context = RequestContext.get();
        logInfo.setUserID(context.getCurrUserId());// 操作人
        logInfo.setOrgID(context.getOrgId());// 当前权限组织
        logInfo.setClientIP(context.getLoginIP());// 操作终端
        logInfo.setClientType(context.getClient());// 客户端
        logInfo.setBizAppID(APP_ID);// 业务应用
        logInfo.setBizObjID(bizObjID);// 业务对象
        logInfo.setOpName(opName);// 操作名称
        logInfo.setOpDescription(opDescription);// 操作描述
        logInfo.setOpTime(new Date());
        LOG_SERVICE.addLog(logInfo);
    }
}
