// Stand-in for the Kingdee platform's Log: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    public void info(String format, Object... args) {
        logger.info(() -> format(format, args));
    }

    public void warn(String format, Object... args) {
        logger.warning(() -> format(format, args));
    }

    public void error(String format, Object... args) {
        logger.severe(() -> format(format, args));
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    /** Fills the {} marks of the format with the arguments, in order. */
    private static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        for (int at = format.indexOf("{}"); at >= 0 && args != null && i < args.length; at = format.indexOf("{}", from)) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
