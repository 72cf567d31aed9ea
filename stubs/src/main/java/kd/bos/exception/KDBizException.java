// Stand-in for the Kingdee platform's KDBizException: a business error, with its error code.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    private Object[] args = new Object[0];

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    /** The values that go with the error code. */
    public Object[] getArgs() {
        return args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        this(errorCode, args);
        initCause(cause);
    }

    /** The error code's message with the values put in its place-holders. */
    private static String format(String message, Object[] args) {
        try {
            return args == null || args.length == 0 ? message : String.format(message, args);
        } catch (java.util.IllegalFormatException e) {
            return message;
        }
    }
}
