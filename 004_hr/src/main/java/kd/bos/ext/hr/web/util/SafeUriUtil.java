/*
 * Accepts only a path made of /hr/ followed by one or more ASCII letters or digits, with nothing
 * after; null is rejected.
 */
package kd.bos.ext.hr.web.util;

import java.util.regex.Pattern;

/**
 * 安全短链接：/hr/ 后跟由字母和数字组成的短码
 */
public class SafeUriUtil {

	private static final Pattern SAFE_URI = Pattern.compile("^/hr/[A-Za-z0-9]+$");

	public static boolean isSafeUri(String requestURI) {
		return requestURI != null && SAFE_URI.matcher(requestURI).matches();
	}
}
