// Stand-in for the Kingdee Cosmic platform's AppLogInfo: one operation-log record (who, where, which object, what).
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

public class AppLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long userID;
    protected Long orgID;
    protected String clientIP;
    protected String clientType;
    protected String bizAppID;
    protected String bizObjID;
    protected String opName;
    protected String opDescription;
    protected Date opTime;
    protected String modifyBillNo;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{userID=" + userID + ", orgID=" + orgID + ", clientIP=" + clientIP
                + ", clientType=" + clientType + ", bizAppID=" + bizAppID + ", bizObjID=" + bizObjID
                + ", opName=" + opName + ", opDescription=" + opDescription + ", opTime=" + opTime
                + ", keyWord=" + modifyBillNo + "}";
    }
}
