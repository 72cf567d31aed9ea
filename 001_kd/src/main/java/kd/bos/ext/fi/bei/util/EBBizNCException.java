/*
 * Subclass of EBException with no added state or behaviour; each constructor forwards its
 * arguments unchanged to the matching EBException constructor.
 */
package kd.bos.ext.fi.bei.util;

import kd.bos.exception.ErrorCode;

public class EBBizNCException extends EBException {
	private static final long serialVersionUID = 7603969273257637809L;

	public EBBizNCException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public EBBizNCException(ErrorCode errorCode, Object[] args) {
		super(errorCode, args);
	}

	public EBBizNCException(ErrorCode errorCode) {
		super(errorCode);
	}
}
