// Stand-in for the Kingdee Cosmic platform's ThreadCache: values kept for the current thread, made on first use.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /** The thread's value under the key, made by the supplier when absent (and kept when keep is true). */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier, boolean keep) {
        Map<String, Object> values = VALUES.get();
        Object v = values.get(key);
        if (v == null) {
            v = supplier.get();
            if (keep) {
                values.put(key, v);
            }
        }
        return (T) v;
    }
}
