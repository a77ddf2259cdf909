/*
 * Turns a collection of numbers into a list of Long values, giving a fresh empty list when the
 * platform's emptiness check matches.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class CollectionUtils {

    public static List<Long> convertIntegerToLong(Collection<?> list) {
        if (kd.bos.util.CollectionUtils.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        return list.stream().map(NumberUtils::nullToLongZero).collect(Collectors.toList());
    }
}
