/*
 * Static helpers for the HR guest-login servlet filters. They read the path without the context,
 * cookies and the client IP from requests, decide pc or mobile from the Referer header or a given
 * referer path, build guest form links, and resolve the account from the a parameter or the
 * platform session. Session timeout ties them together: it clears the tenant's HR user cookie and
 * its cached session through HrUserCacheUtil, then returns the guest link to the URL-expiry form
 * for the client type.
 */
package kd.bos.ext.hr.web.util;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.instance.Instance;
import kd.bos.session.SessionInfo;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 * HR访客登录过滤器的公共方法：请求路径、Cookie、客户端类型（pc/mobile）及访客页面链接
 */
public class HrFilterUtil {

	/**
	 * 平台全局会话的Cookie
	 */
	public static final String KD_SESSION_COOKIE = "KERPSESSIONID";

	/**
	 * Base name of the HR user cookie; getHrUserCookie appends the tenant code, so each tenant
	 * gets its own cookie.
	 */
	public static final String HR_USER_COOKIE = "KHRSESSIONID";

	public static final String CLIENT_PC = "pc";

	public static final String CLIENT_MOBILE = "mobile";

	private static final String MOBILE_HTML = "/mobile.html";

	private static final String INDEX_HTML = "/index.html";

	/**
	 * 去掉上下文路径的请求路径
	 */
	public static String getURI(ServletRequest servletRequest) {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String uri = request.getRequestURI();
		String contextPath = request.getContextPath();
		// E.g. context "/ierp" and URI "/ierp/hr/login" give "/hr/login"; a URI outside the
		// context path is returned unchanged.
		return StringUtils.isNotEmpty(contextPath) && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
	}

	public static Cookie getCookieByName(HttpServletRequest request, String name) {
		// getCookies returns null when the request carries no cookies, hence the check. The first
		// cookie whose name matches exactly, case included, wins.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie;
				}
			}
		}
		return null;
	}

	public static String getKDGlobalSessionId(HttpServletRequest request) {
		Cookie cookie = getCookieByName(request, KD_SESSION_COOKIE);
		return cookie == null ? null : cookie.getValue();
	}

	/**
	 * 当前租户的HR用户会话Cookie
	 */
	public static Cookie getHrUserCookie(HttpServletRequest request) {
		return getCookieByName(request, HR_USER_COOKIE + RevProxyUtil.getTenantCode(request));
	}

	public static void removeClientCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		// A browser drops a cookie when it gets one with the same name and path, an empty value
		// and max age 0, so this clears the cookie set on "/".
		Cookie cookie = new Cookie(name, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	public static void removeCookieAndSession(HttpServletRequest request, HttpServletResponse response, String cookieName,
			String hrSessionId) {
		removeClientCookie(request, response, cookieName);
		// The cache entry is removed under the account from getCurrentAccount, that is, the a
		// parameter's account or the platform session's.
		HrUserCacheUtil.remove(getCurrentAccount(request).getAccountId(), hrSessionId);
	}

	public static String xssEncode(String value) {
		if (value == null) {
			return null;
		}
		// Replaces the four characters with HTML entities; e.g. <a href='x'> becomes &lt;a
		// href=&#39;x&#39;&gt;.
		return value.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String crlfFilter(String value) {
		// Removing CR and LF keeps the value on a single header line.
		return value == null ? null : value.replace("\r", "").replace("\n", "");
	}

	/**
	 * 访客会话的请求上下文
	 */
	public static void createGuestRequestContext(HttpServletRequest request, String kdGlobalSessionId) {
		String accountId = LoginUtils.getAccountIdFromSession(kdGlobalSessionId);
		// If the platform session maps to no account, the request stops with IllegalStateException
		// before any context is built.
		if (accountId == null) {
			throw new IllegalStateException("invalid session");
		}
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		// Guest session data is looked up by cluster name, the request's tenant, the account and
		// the login language, then bound to the request together with the platform session id.
		SessionInfo sessionInfo = SessionUtils.getGuestSessionData(Instance.getClusterName(),
				RevProxyUtil.getTenantId(request), accountId, lang);
		RequestContextCreator.create(request, kdGlobalSessionId, sessionInfo);
	}

	/**
	 * 请求来自的页面是移动端页面（mobile.html）时为mobile，否则为pc
	 */
	public static String getClientType(HttpServletRequest request) {
		String referer = request.getHeader("Referer");
		// Any Referer that contains "/mobile.html", even one followed by a query string, counts as
		// mobile; a missing Referer means pc.
		return referer != null && referer.contains(MOBILE_HTML) ? CLIENT_MOBILE : CLIENT_PC;
	}

	private static boolean isMobilePath(String refererPath) {
		// Matches only at the end of the path, so a referer path that still carries a query string
		// counts as pc here.
		return refererPath != null && refererPath.endsWith(MOBILE_HTML);
	}

	/**
	 * 页面链接中表单标识的参数名：移动端为form，pc为formId
	 */
	public static String getRequestFormKey(HttpServletRequest request, String refererPath) {
		// Uses the same form/formId choice as getFormUrlByGuest, but decides from the given path
		// instead of the Referer.
		return isMobilePath(refererPath) ? "form" : "formId";
	}

	public static String getRequestCommonLoginFormId(HttpServletRequest request, String refererPath) {
		return isMobilePath(refererPath) ? "hbss_commonloginmob" : "hbss_commonlogin";
	}

	public static String getRequestHtmlPath(HttpServletRequest request, String refererPath) {
		return isMobilePath(refererPath) ? MOBILE_HTML : INDEX_HTML;
	}

	public static String getClientCommonLoginFormId(HttpServletRequest request) {
		// This and getClientUrlExpiryFormId decide by the Referer header through getClientType
		// rather than by a passed path.
		return CLIENT_MOBILE.equals(getClientType(request)) ? "hbss_commonloginmob" : "hbss_commonlogin";
	}

	public static String getClientUrlExpiryFormId(HttpServletRequest request) {
		return CLIENT_MOBILE.equals(getClientType(request)) ? "hbss_urlexpirymob" : "hbss_urlexpiry";
	}

	/**
	 * 访客打开表单的链接（查询串后可再拼接参数）
	 */
	public static String getFormUrlByGuest(HttpServletRequest request, String accountId, String formId) {
		boolean mobile = CLIENT_MOBILE.equals(getClientType(request));
		// E.g. context "/ierp", a mobile client, account "100" and form "f1" give
		// "/ierp/mobile.html?userId=Guest&needReset=true&accountId=100&form=f1".
		return request.getContextPath() + (mobile ? MOBILE_HTML : INDEX_HTML) + "?userId=Guest&needReset=true&accountId="
				+ accountId + "&" + (mobile ? "form" : "formId") + "=" + formId;
	}

	public static String getClientIP(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotEmpty(forwarded)) {
			// When X-Forwarded-For is present, its first comma-separated entry, trimmed, is
			// returned; otherwise the remote address of the connection is.
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * 请求的账套：参数a，否则平台会话的账套
	 */
	public static Account getCurrentAccount(HttpServletRequest request) {
		String accountId = request.getParameter("a");
		if (StringUtils.isEmpty(accountId)) {
			// An empty a parameter falls back to the account of the KERPSESSIONID session;
			// getCorrectAccount then resolves that id for the request's tenant.
			accountId = LoginUtils.getAccountIdFromSession(getKDGlobalSessionId(request));
		}
		return AccountUtils.getCorrectAccount(accountId, RevProxyUtil.getTenantId(request));
	}

	/**
	 * 会话超时：清除HR用户的Cookie与会话，返回链接失效页面的链接
	 */
	public static String handleSessionTimeout(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain,
			Cookie hrUserCookie) {
		// The account read here only builds the returned link; removeCookieAndSession resolves it
		// again for the cache removal.
		Account account = getCurrentAccount(request);
		if (hrUserCookie != null) {
			// The cookie's value is the HR session id used as the cache key. Without an HR cookie,
			// only the link is built.
			removeCookieAndSession(request, response, hrUserCookie.getName(), hrUserCookie.getValue());
		}
		// The link opens the URL-expiry form that matches the client type taken from the Referer.
		return getFormUrlByGuest(request, account.getAccountId(), getClientUrlExpiryFormId(request));
	}
}
