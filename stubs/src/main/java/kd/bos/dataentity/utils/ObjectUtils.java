// Stand-in for the Kingdee Cosmic platform's ObjectUtils (dataentity): emptiness and null-safe equality of any value.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ObjectUtils {

    /** True for null, an empty text, array, collection or map, and an empty Optional. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Optional) {
            return !((Optional<?>) value).isPresent();
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /** Equality that treats two nulls as equal and compares arrays element by element. */
    public static boolean nullSafeEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            return Objects.deepEquals(a, b) || (a instanceof Object[] && b instanceof Object[]
                    && Arrays.deepEquals((Object[]) a, (Object[]) b));
        }
        return a.equals(b);
    }
}
