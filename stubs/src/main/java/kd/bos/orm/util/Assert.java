// Stand-in for the Kingdee Cosmic platform's ORM Assert: argument checks that throw with the given message.
package kd.bos.orm.util;

public class Assert {

    private Assert() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
