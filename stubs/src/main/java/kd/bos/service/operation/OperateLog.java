// Stand-in for the Kingdee platform's OperateLog, the operation log of a server operation: written through
// java.util.logging.
package kd.bos.service.operation;

import java.util.logging.Logger;

public class OperateLog {

    private static final Logger LOGGER = Logger.getLogger(OperateLog.class.getName());

    public boolean isWriteLog() {
        return LOGGER.isLoggable(java.util.logging.Level.FINE);
    }

    public void beginMothed(String method, String message) {
        LOGGER.fine(() -> "begin " + method + (message == null ? "" : ": " + message));
    }

    public void endMothed(String method, String message) {
        LOGGER.fine(() -> "end " + method + (message == null ? "" : ": " + message));
    }

    public void info(String message) {
        LOGGER.info(message);
    }
}
