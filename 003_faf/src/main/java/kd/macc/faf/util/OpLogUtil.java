/*
 * Writes one operation log entry for a form action, filling it from the current request context,
 * the form view's entity id and the current time.
 */
package kd.macc.faf.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/**
 * 操作日志工具，已弃用
 */
@Deprecated
public class OpLogUtil {

    private static final ILogService LOG_SERVICE = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * Resolved once at class load for the pa app; the log service is also fetched once then.
     */
    private static final String APP_ID = AppMetadataCache.getAppInfo("pa").getId();

    public static void log(AbstractFormPlugin form, String opName, String opDescription){
        AppLogInfo logInfo = new AppLogInfo();
        RequestContext context = RequestContext.get();
        logInfo.setUserID(context.getCurrUserId());
        logInfo.setOrgID(context.getOrgId());
        logInfo.setClientIP(context.getLoginIP());
        logInfo.setClientType(context.getClient());
        logInfo.setBizAppID(APP_ID);
        // The form must have a view, since its entity id becomes the logged business object.
        logInfo.setBizObjID(form.getView().getEntityId());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logInfo.setOpTime(new Date());
        LOG_SERVICE.addLog(logInfo);
    }
}
