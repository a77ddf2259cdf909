// Stand-in for the Kingdee Cosmic platform's AppParam: which application's parameters, for which organisation.
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
