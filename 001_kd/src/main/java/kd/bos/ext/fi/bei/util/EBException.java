/*
 * Business exception extending KDBizException, built from an ErrorCode with message arguments and
 * an optional cause.
 */
package kd.bos.ext.fi.bei.util;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBException extends KDBizException {
	private static final long serialVersionUID = -3549851842621479649L;

	public EBException(ErrorCode errorCode, Object[] args) {
		super(errorCode, args);
	}

	public EBException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public EBException(ErrorCode errorCode) {
		// Same as the two-argument form with an empty argument array.
		super(errorCode, new Object[0]);
	}
}
