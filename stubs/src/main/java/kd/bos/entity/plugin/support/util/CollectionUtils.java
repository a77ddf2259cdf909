// Stand-in for the Kingdee Cosmic platform's CollectionUtils (entity plug-in support): emptiness of collections and maps.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
