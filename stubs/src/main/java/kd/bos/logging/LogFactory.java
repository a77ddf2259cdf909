// Stand-in for the Kingdee Cosmic platform's LogFactory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(args.length == 0 ? format : String.format(format.replace("{}", "%s"), args));
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            @Override
            public void warn(String format, Object... args) {
                logger.warning(args.length == 0 ? format : String.format(format.replace("{}", "%s"), args));
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            @Override
            public void error(String format, Object... args) {
                logger.severe(args.length == 0 ? format : String.format(format.replace("{}", "%s"), args));
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
            }

            @Override
            public void debug(String message) {
                logger.fine(message);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
