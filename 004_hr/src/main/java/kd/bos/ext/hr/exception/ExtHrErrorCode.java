/*
 * Single error code of the HR extension; its message takes one %s detail, which the ES import code
 * fills.
 */
package kd.bos.ext.hr.exception;

import kd.bos.exception.ErrorCode;

/**
 * HR扩展的错误码
 */
public class ExtHrErrorCode {

	public static final ErrorCode extHrException = new ErrorCode("bos.ext.hr.exception", "HR扩展异常：%s");
}
