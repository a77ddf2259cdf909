package kd.macc.faf.management.bo.callback;

import java.io.Serializable;

/**
 * 任务回调的业务微服务：任务结束后按 云/应用/服务/方法 调用业务方
 */
public class InvokeBizParam implements Serializable {

    private static final long serialVersionUID = 3507467302911539427L;

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    public InvokeBizParam() {
    }

    public InvokeBizParam(String cloudId, String appId, String serviceName, String methodName) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        return "InvokeBizParam{" +
                "cloudId='" + cloudId + '\'' +
                ", appId='" + appId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", methodName='" + methodName + '\'' +
                '}';
    }
}
