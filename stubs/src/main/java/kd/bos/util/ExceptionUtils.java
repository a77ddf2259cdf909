// Stand-in for the Kingdee Cosmic platform's ExceptionUtils (kd.bos.util): an exception's stack trace as text.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
