/*
 * Builds ErrorCode objects whose code is the prefix joined to the given code, so create("x", msg)
 * gives the code "tmc.bei.x" with the message msg.
 */
package kd.bos.ext.fi.bei.util;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
	private static final String PREFIX = "tmc.bei.";

	public static final ErrorCode create(String code, String message) {
		return create(PREFIX, code, message);
	}

	public static ErrorCode create(String prefix, String code, String message) {
		return new ErrorCode(prefix + code, message);
	}
}
