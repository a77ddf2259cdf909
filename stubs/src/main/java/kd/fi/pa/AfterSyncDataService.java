// Stand-in for FI-PA's AfterSyncDataService (cloud "fi", app "pa"): told after a fetch to update its execution parents;
// keeps each notice as [model id, periods, orgs]. Served to every run by the start (example.ServiceRun), as the platform serves the app.
package kd.fi.pa;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AfterSyncDataService {

    private final List<Object[]> updates = new CopyOnWriteArrayList<>();

    public void updateExecParent(Object modelId, List<?> periodIds, Set<?> orgIds) {
        updates.add(new Object[] {modelId, periodIds, orgIds});
    }

    public List<Object[]> getUpdates() {
        return updates;
    }
}
