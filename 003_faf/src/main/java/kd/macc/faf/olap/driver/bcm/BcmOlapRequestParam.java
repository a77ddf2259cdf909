package kd.macc.faf.olap.driver.bcm;

import kd.macc.faf.olap.driver.OlapRequestParam;

/**
 * BCM 请求参数：合并体系（moduleId）、组织视图和立方
 */
public class BcmOlapRequestParam extends OlapRequestParam {

    /**
     * 组织视图（合并方案）id
     */
    private Long orgViewId;

    /**
     * 立方编号
     */
    private String cubeCatelog;

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getCubeCatelog() {
        return cubeCatelog;
    }

    public void setCubeCatelog(String cubeCatelog) {
        this.cubeCatelog = cubeCatelog;
    }
}
