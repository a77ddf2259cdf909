/*
 * Builds an operation-log entry for the faf application step by step. The form id, keyword,
 * operation name and description are set on this object. createLog then copies them, together with
 * the current request's user, organization, client data and time, into a new OpLogAppInfo, and
 * saveLog sends that record to the log service. The name and description may be plain strings or
 * localized bridges; bridges are kept so that the record receives them too.
 */
package kd.macc.faf.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

public class OpLogProxy extends AppLogInfo {

    private static final long serialVersionUID = 6094075245522271172L;
    private static final String APP_ID = AppMetadataCache.getAppInfo("faf").getId();

    private String opKey;
    private MultiLangEnumBridge opNameBridge;
    private MultiLangEnumBridge descBridge;
    private String[] opDescArgs;

    public OpLogProxy(String formid) {
        super();
        this.setBizObjID(formid);
    }

    public static OpLogProxy create(String formid) {
        return new OpLogProxy(formid);
    }

    public String getKeyWord() {
        // The keyword lives in the inherited modifyBillNo field, so getKeyWord and setKeyWord read
        // and write that field.
        return super.modifyBillNo;
    }

    public OpLogProxy setKeyWord(String keyWord) {
        super.modifyBillNo = keyWord;
        return this;
    }

    public OpLogProxy setOpName(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
        return this;
    }

    public OpLogProxy setOpName(String opKey, MultiLangEnumBridge opNameBridge) {
        this.opKey = opKey;
        this.opNameBridge = opNameBridge;
        if (opNameBridge != null) {
            // The text is loaded right away into opName and the bridge is also kept. Because of
            // this, createLog runs both opName branches for a bridge-based name.
            super.opName = opNameBridge.loadKDString();
        }
        return this;
    }

    public OpLogProxy setOpDesc(MultiLangEnumBridge descBridge, String... args) {
        this.descBridge = descBridge;
        if (args != null) {
            this.opDescArgs = args;
        }
        if (descBridge != null) {
            // The formatted text becomes the description. The args are stored only when they are
            // non-null, and createLog passes them on with the bridge.
            this.opDescription = String.format(descBridge.loadKDString(), (Object[])args);
        }
        return this;

    }

    public AppLogInfo createLog() {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        RequestContext context = RequestContext.get();
        logInfo.setUserID(context.getCurrUserId());// 操作人
        logInfo.setOrgID(context.getOrgId());// 当前权限组织
        logInfo.setClientIP(context.getLoginIP());// 操作终端
        logInfo.setClientType(context.getClient());// 客户端
        logInfo.setBizAppID(APP_ID);// 业务应用
        logInfo.setBizObjID(bizObjID);// 业务对象
        logInfo.setOpTime(new Date());// 操作时间

        // When a bridge was given, the bridge call comes second, so it is the last name set on the
        // record.
        if (opName != null) {
            logInfo.setOpName(opKey, opName);// 操作名称
        }

        if (opNameBridge != null) {
            logInfo.setOpName(opKey, opNameBridge);// 操作名称
        }

        if (descBridge != null) {
            logInfo.setOpDesc(descBridge, opDescArgs);// 操作描述
        }

        logInfo.setKeyWord(this.getKeyWord());// 关键字

        return logInfo;
    }

    public void saveLog() {
        // Any failure while looking up the service or adding the log is logged and swallowed, so
        // saving the log never throws back into the caller's operation.
        try {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addLog(this.createLog());
        } catch (Exception ex) {
            LogFactory.getLog(OpLogProxy.class).error("[faf]log", ex);
        }
    }
}
