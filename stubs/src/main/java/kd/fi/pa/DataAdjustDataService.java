// Stand-in for FI-PA's DataAdjustDataService (cloud "fi", app "pa"): told after a fetch which orgs and periods of a model
// were fetched; keeps each notice as [orgs, periods, model id]. Served to every run by the start (example.ServiceRun), as the platform serves the app.
package kd.fi.pa;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataAdjustDataService {

    private final List<Object[]> fetched = new CopyOnWriteArrayList<>();

    public void fetchDataPostProcess(Set<?> orgIds, Set<?> periodIds, Object modelId) {
        fetched.add(new Object[] {orgIds, periodIds, modelId});
    }

    public List<Object[]> getFetched() {
        return fetched;
    }
}
