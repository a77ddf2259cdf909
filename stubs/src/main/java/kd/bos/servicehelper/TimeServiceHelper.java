// Stand-in for the Kingdee Cosmic platform's TimeServiceHelper: the server's time, here this machine's.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
