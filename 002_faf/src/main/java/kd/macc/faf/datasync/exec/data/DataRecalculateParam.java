/*
 * Serializable holder of an org id set and a period id for a recalculation. The set is created on
 * the first getOrgIdSet call and returned itself, so callers fill it by adding to that set; there
 * is no setter.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DataRecalculateParam implements Serializable {

    private static final long serialVersionUID = -8079836231203034594L;

    /**
     * 核算组织ID集
     */
    private Set<Long> orgIdSet;

    /**
     * 期间ID
     */
    private Long periodId;

    public Set<Long> getOrgIdSet() {
        if (orgIdSet == null) {
            orgIdSet = new HashSet<>();
        }
        return orgIdSet;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
