// Stand-in for the Kingdee Cosmic platform's LongIdSet: a set of long ids.
package kd.bos.framework.gray;

import java.util.Set;
import java.util.TreeSet;

public class LongIdSet {

    private final Set<Long> ids = new TreeSet<>();

    public void add(long id) {
        ids.add(id);
    }

    public boolean exist(long id) {
        return ids.contains(id);
    }

    Set<Long> ids() {
        return ids;
    }
}
