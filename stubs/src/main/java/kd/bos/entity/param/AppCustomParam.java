// Stand-in for the Kingdee Cosmic platform's AppCustomParam: which application's custom parameters to read, by key.
package kd.bos.entity.param;

import java.util.LinkedHashSet;
import java.util.Set;

public class AppCustomParam {

    private final String appId;
    private final Set<String> searchKeySet;

    public AppCustomParam(String appId, Set<String> searchKeySet) {
        this.appId = appId;
        this.searchKeySet = searchKeySet == null ? new LinkedHashSet<>() : new LinkedHashSet<>(searchKeySet);
    }

    public String getAppId() {
        return appId;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
