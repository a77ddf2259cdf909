// Stand-in for the Kingdee Cosmic platform's LongIdSetFactory: creates id sets and writes them as text (ids joined by commas).
package kd.bos.framework.gray;

import java.io.IOException;

public class LongIdSetFactory {

    public static LongIdSet createLong() {
        return new LongIdSet();
    }

    public static String seriablize(LongIdSet set) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Long id : set.ids()) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(id);
        }
        return text.toString();
    }

    public static LongIdSet deSeriablize(String text) throws IOException {
        LongIdSet set = new LongIdSet();
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                try {
                    set.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException e) {
                    throw new IOException("not an id set: " + text, e);
                }
            }
        }
        return set;
    }
}
