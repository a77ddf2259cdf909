// Stand-in for the Kingdee Cosmic platform's AppParam: which application's parameters, for which organisation.
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private Long orgId;
    private String viewType;
    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    /** For one application, organisation and account book. */
    public AppParam(String appId, Long orgId, Long actBookId) {
        this(appId, orgId);
        this.actBookId = actBookId;
    }

    /** For one application, organisation view type, organisation and account book. */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this(appId, orgId, actBookId);
        this.viewType = viewType;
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
