// Stand-in for the Kingdee Cosmic platform's Uuid8: short random ids for metadata items.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid8 {

    private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new random id of 12 letters and digits. */
    public static String generateShortUuid() {
        char[] id = new char[12];
        for (int i = 0; i < id.length; i++) {
            id[i] = CHARS[RANDOM.nextInt(CHARS.length)];
        }
        return new String(id);
    }
}
