// Stand-in for the Kingdee Cosmic platform's ResManager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return String.format(text, args);
    }

    /** The text as a LocaleString (in the default language). */
    public static LocaleString getLocaleString(String text, String resourceId, String projectName) {
        return new LocaleString(text);
    }
}
