// Stand-in for the Kingdee Cosmic platform's StringUtils (dataentity): blank tests on objects and joins.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The items one after the other, without separator. */
    public static String join(Object[] items) {
        return join(items, "");
    }

    public static String join(Object[] items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String lowerCase(String value) {
        return value == null ? null : value.toLowerCase();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
