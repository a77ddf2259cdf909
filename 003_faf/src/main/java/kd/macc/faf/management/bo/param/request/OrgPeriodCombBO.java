package kd.macc.faf.management.bo.param.request;

import java.io.Serializable;
import java.util.Objects;

/**
 * 组织+期间组合：任务按组织和期间登记、查询
 */
public class OrgPeriodCombBO implements Serializable {

    private static final long serialVersionUID = -1390318316447001823L;

    private Long orgId;

    private Long periodId;

    public OrgPeriodCombBO() {
    }

    public OrgPeriodCombBO(Long orgId, Long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
    }

    public static OrgPeriodCombBO of(Long orgId, Long periodId) {
        return new OrgPeriodCombBO(orgId, periodId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgPeriodCombBO)) {
            return false;
        }
        OrgPeriodCombBO that = (OrgPeriodCombBO) o;
        return Objects.equals(orgId, that.orgId) && Objects.equals(periodId, that.periodId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, periodId);
    }

    @Override
    public String toString() {
        return "OrgPeriodCombBO{orgId=" + orgId + ", periodId=" + periodId + '}';
    }
}
