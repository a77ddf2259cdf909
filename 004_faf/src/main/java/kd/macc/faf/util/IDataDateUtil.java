package kd.macc.faf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期维度成员的显示：按年-月-日显示日期。
 */
public final class IDataDateUtil {

    private IDataDateUtil() {
    }

    public static String dateToString(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
