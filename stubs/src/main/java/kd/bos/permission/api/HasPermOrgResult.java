// Stand-in for the Kingdee Cosmic platform's HasPermOrgResult: the organisations a user holds a permission in
// (or all of them).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
