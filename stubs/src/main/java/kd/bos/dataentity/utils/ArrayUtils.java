// Stand-in for the Kingdee Cosmic platform's ArrayUtils (dataentity): emptiness, membership and growing copies of arrays.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean contains(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object item : array) {
            if (Objects.equals(item, value)) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the array with the element added at its end (a new one-element array when the array is null). */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T[] array, T element) {
        if (array == null) {
            Class<?> type = element == null ? Object.class : element.getClass();
            T[] one = (T[]) Array.newInstance(type, 1);
            one[0] = element;
            return one;
        }
        T[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = element;
        return copy;
    }

    /** The elements of both arrays in one new array; a null array counts as empty. */
    @SafeVarargs
    public static <T> T[] addAll(T[] array1, T... array2) {
        if (array1 == null) {
            return array2 == null ? null : array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }
        T[] joined = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, joined, array1.length, array2.length);
        return joined;
    }

    /** The elements from start (inclusive) to end (exclusive), both clipped to the array. */
    public static <T> T[] subarray(T[] array, int start, int end) {
        if (array == null) {
            return null;
        }
        int from = Math.max(start, 0);
        int to = Math.min(end, array.length);
        return Arrays.copyOfRange(array, from, Math.max(from, to));
    }

    public static boolean isNotEmpty(int[] array) {
        return array != null && array.length > 0;
    }
}
