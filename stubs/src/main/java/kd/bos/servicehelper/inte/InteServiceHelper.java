// Stand-in for the Kingdee Cosmic platform's InteServiceHelper: each user's display formats, kept in this process.
package kd.bos.servicehelper.inte;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    private static final Map<Long, FormatObject> USER_FORMATS = new ConcurrentHashMap<>();

    /** Sets a user's formats (a user without one gets the default formats). */
    public static void setUserFormat(Long userId, FormatObject formatObject) {
        USER_FORMATS.put(userId, formatObject.copy());
    }

    /** The user's formats, as a copy the caller may change. */
    public static FormatObject getUserFormat(Long userId) {
        FormatObject format = userId == null ? null : USER_FORMATS.get(userId);
        return format == null ? new FormatObject() : format.copy();
    }
}
