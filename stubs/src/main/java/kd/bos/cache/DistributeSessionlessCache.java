// Stand-in for the Kingdee Cosmic platform's DistributeSessionlessCache: a shared key-value cache, here a map in this process.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, List<String>> lists = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
        lists.remove(key);
    }

    /** Appends the values to the list kept under the key. */
    public void addList(String key, String[] items) {
        lists.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(items));
    }

    public String[] getList(String key) {
        List<String> list = lists.get(key);
        return list == null ? new String[0] : list.toArray(new String[0]);
    }
}
