// Stand-in for the Kingdee platform's LoginErrorCode: the error codes of login.
package kd.bos.exception;

public class LoginErrorCode {

    public static final ErrorCode loginBizException = new ErrorCode("bos.loginBizException", "%s");
}
