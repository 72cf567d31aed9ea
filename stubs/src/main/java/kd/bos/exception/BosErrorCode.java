// Stand-in for the Kingdee platform's BosErrorCode: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");

    public static final ErrorCode operationFailed = new ErrorCode("operationFailed", "%s");
}
