/*
 * Servlet filter that runs the HR guest-user session around the platform's own login, tracked by a
 * separate cookie and a cached session record. doFilter picks one path per request: a guest login
 * handled by handleHrUserLogin, a one-shot redirect read from a cookie, a rewrite of the getConfig
 * "params" query parameter, an openUrl timeout reply, or passing the request on. handleHrUserLogin
 * creates the cached HrUserSessionVO and sets the HR cookie, and later requests carrying that
 * cookie are checked against the cache. updateSessionTimeout then pushes the stored expiry forward
 * at most once a minute. Exceptions raised in doFilter are turned into a login error JSON reply.
 */
package kd.bos.ext.hr.web.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.ext.hr.web.dto.LoginConfigDTO;
import kd.bos.ext.hr.web.dto.LoginOpDTO;
import kd.bos.ext.hr.web.util.HrFilterUtil;
import kd.bos.ext.hr.web.util.HrUserCacheUtil;
import kd.bos.ext.hr.web.vo.HrUserSessionVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.poi.ss.usermodel.DateUtil;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.MultiMap;

public class HrLoginFilter implements Filter {

	private static final Log LOGGER = LogFactory.getLog(HrLoginFilter.class);

	private static final Charset UTF_8 = StandardCharsets.UTF_8;

	/**
	 * Prefix of the HR session cookie name; getHrUserSessionCookieName appends the tenant alias,
	 * so alias "t1" gives "KHRSESSIONIDt1".
	 */
	private static final String HR_USER_COOKIE = "KHRSESSIONID";

	private static final String HR_COMMONLOGIN_FORMID = "hbss_commonlogin";

	/**
	 * Seconds in one minute, used by isWithinMinute as the window in which a cached session is not
	 * rewritten.
	 */
	private static final int MIN_2_SECOND = 60;

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		// These casts assume an HTTP container; a non-HTTP request would fail with
		// ClassCastException before the try block.
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		String requestURI = HrFilterUtil.getURI(servletRequest);

		// The branches below are tried in order and each returns or ends the request, so a guest
		// login URI is never treated as a cookie or timeout case.
		try {
			// hr访客用户登录
			if (requestURI.contains("hr") && requestURI.contains("/auth/login.do")) {

				// The guest login builds its request context from the platform's global session
				// id, so it is refused with a plain-text reply when there is none.
				String kdGlobalSessionId = HrFilterUtil.getKDGlobalSessionId(request);
				String bizUserId = HrFilterUtil.xssEncode(request.getParameter("bizUserId"));

				if (kdGlobalSessionId == null) {
					response.getWriter().write("invalidSession,refuse request");
					response.getWriter().flush();
					return;
				}

				try {
					HrFilterUtil.createGuestRequestContext(request, kdGlobalSessionId);
					LOGGER.info("hrGusetUser create requestContext success,bizUserId={}", bizUserId);
					handleHrUserLogin(request, response);
					return;
				} catch (Exception ex) {
					LOGGER.error("HrGuestLoginError:{}", ex.getMessage());
					return;
				}
			}

			// The "mobiletoindex" cookie is consumed exactly once: it is removed here and its
			// value is sent back as an openUrl action that opens that URL in the client.
			Cookie mobileToIndexCookie = HrFilterUtil.getCookieByName(request, "mobiletoindex");
			boolean isBatchInvokeAction = requestURI.equals("/form/batchInvokeAction.do");
			// 客户端跳转首页处理
			if (isBatchInvokeAction && mobileToIndexCookie != null) {
				String indexUrl = mobileToIndexCookie.getValue();
				HrFilterUtil.removeClientCookie(request, response, "mobiletoindex");
				String responseBody = "[{\"p\":[{\"openStyle\":\"0\",\"url\":\"" + HrFilterUtil.xssEncode(indexUrl)
						+ "\"}],\"a\":\"openUrl\"}]";
				response.getWriter().write(responseBody);
				response.getWriter().flush();
				return;
			}

			boolean isGetConfigDo = requestURI.equals("/form/getConfig.do");

			// 会话超时后切换到过期页面
			if (isGetConfigDo) {
				// A Referer whose query carries a "timeout" key marks a page reached after session
				// expiry, so the form id in "params" is replaced by the expiry form before the
				// chain continues.
				Map<String, String> queryMap = getRefererQueryParamMap(request);
				if (queryMap != null && queryMap.containsKey("timeout")) {
					// The cast needs the raw Jetty Request, not a wrapper; otherwise
					// ClassCastException reaches the outer catch. getParameterMap is called first
					// so Jetty has parsed the parameters and the query-parameter map is populated
					// before it is read and changed.
					Request jettyRequest = (Request) request;
					jettyRequest.getParameterMap();
					MultiMap<String> queryParameterMap = jettyRequest.getQueryParameters();
					String params = HrFilterUtil.crlfFilter(request.getParameter("params"));
					JSONObject jsonObject = JSON.parseObject(params);
					jsonObject.put("formId", HrFilterUtil.getClientUrlExpiryFormId(request));
					String newParams = JSON.toJSONString(jsonObject);

					// resetParameters drops Jetty's cached merged parameters, so later
					// getParameter("params") calls see the replaced value set on the query map.
					jettyRequest.resetParameters();
					queryParameterMap.remove("params");
					queryParameterMap.put("params", newParams);
					jettyRequest.setQueryParameters(queryParameterMap);

					// The HR cookie is removed on the expiry page so the next request takes the
					// no-cookie path.
					String tenantAlias = RevProxyUtil.getTenantCode(request);
					String hrUserSessionCookieName = getHrUserSessionCookieName(tenantAlias);

					HrFilterUtil.removeClientCookie(request, response, hrUserSessionCookieName);
					filterChain.doFilter(servletRequest, servletResponse);
					return;
				}
			}

			Cookie hrUserCookie = HrFilterUtil.getHrUserCookie(request);

			// Cookie不存在, 考虑正常登录跳转
			if (hrUserCookie == null) {

				// Without an HR cookie, only a Referer query containing loginConfigNumber leads to
				// special handling; any other request is passed on unchanged.
				Map<String, String> queryMap = getRefererQueryParamMap(request);

				if (queryMap != null && queryMap.containsKey("loginConfigNumber")) {
					String referer = HrFilterUtil.xssEncode(request.getHeader("Referer"));
					// refererPath chooses which form key and common login form id HrFilterUtil
					// compares against the Referer query.
					URL refererUrl = new URL(referer);
					String refererPath = refererUrl.getPath();
					// 登录配置跳转信息
					if (isGetConfigDo && queryMap
							.containsKey(HrFilterUtil.getRequestFormKey(request, refererPath))
							&& queryMap.get(HrFilterUtil.getRequestFormKey(request, refererPath)).equals(
									HrFilterUtil.getRequestCommonLoginFormId(request, refererPath))) {
						// The Referer is the common login page: the form id in "params" is
						// switched to the client's common login form, and the original id is kept
						// as bizFormId unless the client already sent one.
						Request jettyRequest = (Request) request;
						jettyRequest.getParameterMap();
						MultiMap<String> queryParameterMap = jettyRequest.getQueryParameters();
						String params = HrFilterUtil.crlfFilter(request.getParameter("params"));
						JSONObject jsonObject = JSON.parseObject(params);
						String originFormId = jsonObject.getString("formId");
						if (!jsonObject.containsKey("bizFormId")) {
							jsonObject.put("bizFormId", originFormId);
						}
						jsonObject.put("formId", HrFilterUtil.getClientCommonLoginFormId(request));
						String newParams = JSON.toJSONString(jsonObject);

						jettyRequest.resetParameters();
						queryParameterMap.remove("params");
						queryParameterMap.put("params", newParams);
						jettyRequest.setQueryParameters(queryParameterMap);
						// 正常放行
						filterChain.doFilter(servletRequest, servletResponse);
						return;
					} else if (queryMap.containsKey(HrFilterUtil.getRequestFormKey(request, refererPath))
							&& !queryMap.get(HrFilterUtil.getRequestFormKey(request, refererPath)).equals(
							HrFilterUtil.getRequestCommonLoginFormId(request, refererPath))) { // 会话超时
						// The Referer named a different form while no HR cookie exists, so the
						// reply is an openUrl action to the timeout URL and the chain is not
						// called.
						String timeoutUrl = HrFilterUtil.handleSessionTimeout(request, response, filterChain,
								null);
						String responseBody = "[{\"p\":[{\"openStyle\":\"0\",\"url\":\"" + timeoutUrl
								+ "\"}],\"a\":\"openUrl\"}]";
						response.getWriter().write(responseBody);
						response.getWriter().flush();
					} else {
						// 正常放行
						filterChain.doFilter(servletRequest, servletResponse);
						return;
					}
				}else {
					// 正常放行
					filterChain.doFilter(servletRequest, servletResponse);
				}
			}
			else {
				String cookieValue = hrUserCookie.getValue();
				// The cached session is keyed by the account from the platform session plus the
				// cookie value, so a cookie used under another account finds nothing.
				String accountId = LoginUtils.getAccountIdFromSession(HrFilterUtil.getKDGlobalSessionId(request));
				HrUserSessionVO hrUserSessionVO = HrUserCacheUtil.getCacheHrUserVO(accountId, cookieValue);
				// A missing cache entry means the HR session expired or was never created; the
				// reply is written only when handleSessionTimeout returns a non-empty URL.
				if (hrUserSessionVO == null) {
					String url = HrFilterUtil.handleSessionTimeout(request, response, filterChain, hrUserCookie);
					if (StringUtils.isNotEmpty(url)) {
						String responseBody = "[{\"p\":[{\"openStyle\":\"0\",\"url\":\"" + url
								+ "\"}],\"a\":\"openUrl\"}]";
						response.getWriter().write(responseBody);
						response.getWriter().flush();
					}
				} else {
					// A valid session slides its expiry forward before the request continues.
					updateSessionTimeout(request, cookieValue, hrUserSessionVO);
					filterChain.doFilter(servletRequest, servletResponse);
				}
			}
		} catch (Exception ex) {
			// The error message is localised through the bos-login resources and the exception
			// text is appended, then written as a login response JSON.
			LOGGER.error("HrLoginFilterError:", ex);
			KDException kdException = new KDException(LoginErrorCode.loginBizException,
					new Object[]{Resources.getString(
							"系统错误，请联系系统管理员！\n", "LoginFilter_3", "bos-login", new Object[0])
							+ ex.getMessage()});
			String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()),
					kdException.getMessage());
			try {
				ActionUtil.writeResponseJson(servletResponse, resp);
			} catch (Exception ext) {
				// If even the error reply cannot be written, the original exception is rethrown
				// and the write failure is dropped.
				throw ex;
			}
		}
	}

	/**
	 * Returns null when the Referer is empty, has no query, or the query lacks "=" or the
	 * full-width ampersand "＆"; for example "a=1&b=2" with ASCII ampersands gives null.
	 */
	private Map<String, String> getRefererQueryParamMap(HttpServletRequest request) throws MalformedURLException {

		Map<String, String> queryMap = null;

		String referer = HrFilterUtil.xssEncode(request.getHeader("Referer"));

		if (StringUtils.isEmpty(referer)) {
			return queryMap;
		}

		URL refererUrl = new URL(referer);

		String query = refererUrl.getQuery();

		if (StringUtils.isNotEmpty(query) && query.contains("＆") && query.contains("=")) {
			try {
				queryMap = split("＆", "=", query);
			} catch (Exception ex) {
				LOGGER.error("resolveReferQueryError:{}", ex.getMessage());
			}
		}

		return queryMap;
	}

	/**
	 * 刷新会话超时时间, 距上次刷新超过一分钟才写入缓存
	 */
	private void updateSessionTimeout(HttpServletRequest request, String hrSessionId, HrUserSessionVO hrUserSessionVO)
			throws IOException {
		// Within a minute of the last refresh the cached record is left as it is; otherwise a new
		// absolute expiry is computed and the record is written back under the same key.
		if (!isWithinMinute(hrUserSessionVO.getLastUpdateTime())) {
			hrUserSessionVO.setTimeout(getHrSessionTimeout(request));
			hrUserSessionVO.setLastUpdateTime(System.currentTimeMillis());
			String sessionValue = JSON.toJSONString(hrUserSessionVO);
			HrUserCacheUtil.set(hrUserSessionVO.getAccountId(), hrSessionId, sessionValue);
		}
	}

	private void handleHrUserLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Relies on the RequestContext that createGuestRequestContext set up just before this
		// call.
		String accountId = RequestContext.get().getAccountId();
		String bizUserId = HrFilterUtil.xssEncode(HrFilterUtil.crlfFilter(request.getParameter("bizUserId")));
		String randomTag = HrFilterUtil.xssEncode(request.getParameter("randomTag"));
		// The encrypted auth string is read from the cache under "auth_" plus randomTag and
		// deleted at once, so a tag works for one login only; a failed delete is only logged.
		String authInfoEncrypt = HrUserCacheUtil.get(accountId, "auth_" + randomTag);
		try {
			HrUserCacheUtil.remove(accountId, "auth_" + randomTag);
		} catch (Exception ex) {
			LOGGER.error("removeHrAuthCacheError,key={}", "auth_" + randomTag);
		}
		String authInfo = Encrypters.decode(authInfoEncrypt);
		// The decrypted value must hold at least three "_"-separated parts (phone, masked phone,
		// verify code); fewer parts throw ArrayIndexOutOfBoundsException, which the caller only
		// logs.
		String[] authInfoArrays = authInfo.split("_");
		String phone = authInfoArrays[0];
		String hidePhone = authInfoArrays[1];
		LOGGER.info("phone={} is logining", hidePhone);
		String verifyCode = authInfoArrays[2];
		if (StringUtils.isNotEmpty(hidePhone) && StringUtils.isNotEmpty(verifyCode)) {

			// The remote login service checks the encrypted auth string; when it answers false the
			// method returns without writing any response.
			boolean isLogin = (boolean) DispatchServiceHelper.invokeBizService("hrmp", "hbss",
					"IHBSSLoginService", "isHrLogin", new Object[]{authInfoEncrypt});
			LOGGER.info("userId={},isLogin:{}", bizUserId, isLogin);

			if (!isLogin) {
				return;
			}

			// cookie key + sessionId
			String hrSessionId = getHrSessionId(RequestContext.get().getAccountId());

			// The cookie name is tenant-specific, the same naming the timeout path uses when it
			// removes the cookie.
			String tenantAlias = RevProxyUtil.getTenantCode(request);
			String hrUserSessionCookieName = getHrUserSessionCookieName(tenantAlias);
			// 写入Cookie
			SessionManager.writeCookieData(request, response, hrUserSessionCookieName, hrSessionId);

			String formId = HrFilterUtil.xssEncode(HrFilterUtil.crlfFilter(request.getParameter("form")));
			String loginConfigNumber = HrFilterUtil.xssEncode(HrFilterUtil.crlfFilter(request.getParameter("loginConfigNumber")));

			// bizUserId and loginConfigNumber were CRLF-filtered and XSS-encoded, while
			// bizCustomParam is CRLF-filtered and then URL-encoded in UTF-8.
			String queryParam = "&loginConfigNumber=" + loginConfigNumber + "&bizUserId=" + bizUserId;
			String bizCustomParam = request.getParameter("bizCustomParam");
			if (StringUtils.isNotEmpty(bizCustomParam)) {
				bizCustomParam = HrFilterUtil.crlfFilter(bizCustomParam);
				queryParam += "&bizCustomParam=" + URLEncoder.encode(bizCustomParam, UTF_8.name());
			}

			String url = HrFilterUtil.getFormUrlByGuest(request, accountId, formId) + queryParam + "&language="
					+ RequestContext.get().getLang().toString();

			// 创建记录hr用户会话上下文
			HrUserSessionVO hrUserSessionVO = new HrUserSessionVO();
			hrUserSessionVO.setBizUserId(bizUserId);
			hrUserSessionVO.setPhone(phone);
			// Stores the login page URL rebuilt from the Referer; this throws KDException when the
			// Referer query cannot be parsed.
			String htmlUriParam = getLoginPageUriParam(request);
			hrUserSessionVO.setLoginPageUriParam(htmlUriParam);
			hrUserSessionVO.setLoginClientType(HrFilterUtil.getClientType(request));
			hrUserSessionVO.setTenantId(tenantAlias);
			hrUserSessionVO.setAccountId(accountId);
			hrUserSessionVO.setLoginConfigNumber(loginConfigNumber);
			hrUserSessionVO.setBizFormId(formId);
			hrUserSessionVO.setClientIP(HrFilterUtil.getClientIP(request));
			// Stores an absolute expiry in epoch milliseconds, not a duration.
			hrUserSessionVO.setTimeout(getHrSessionTimeout(request));
			hrUserSessionVO.setLastUpdateTime(System.currentTimeMillis());
			String sessionValue = JSON.toJSONString(hrUserSessionVO);
			// The session record is cached before the redirect is sent, so the redirected request
			// already finds it; the operation log is written after the redirect.
			HrUserCacheUtil.set(hrUserSessionVO.getAccountId(), hrSessionId, sessionValue);
			// 会话写入缓存后再跳转
			response.sendRedirect(url);
			// 记录登录操作日志
			LoginOpDTO loginOpDTO = new LoginOpDTO(bizUserId, "login",
					HrFilterUtil.getClientType(request));
			DispatchServiceHelper.invokeBizService("hrmp", "hbss",
					"IHBSSLoginService", "insertLoginOpLog", new Object[]{loginOpDTO});
		}
	}

	/**
	 * Rebuilds the login page address from the Referer as the HTML path, then the guest form
	 * parameters, then loginConfigNumber, bizFormId (the configured redirect form), bizUserId,
	 * optional bizCustomParam and language.
	 */
	private String getLoginPageUriParam(HttpServletRequest request) throws MalformedURLException {

		String referer = HrFilterUtil.xssEncode(request.getHeader("Referer"));
		URL refererUrl = new URL(referer);
		String refererPath = refererUrl.getPath();

		String query = refererUrl.getQuery();
		Map<String, String> queryMap = null;

		if (StringUtils.isNotEmpty(query) && query.contains("＆") && query.contains("=")) {
			try {
				queryMap = split("＆", "=", query);
			} catch (Exception ex) {
				LOGGER.error("resolveReferQueryError:{}", ex.getMessage());
			}
		}

		if (null == queryMap) {
			LOGGER.error("HrLoginFilter: QueryMap is null.");
			throw new KDException("HrLoginFilter: QueryMap is null.");
		}

		// loginConfigNumber, accountId, bizUserId and bizCustomParam all come from the Referer
		// query, not from the current request.
		String loginConfigNumber = queryMap.get("loginConfigNumber");
		LoginConfigDTO loginConfigDTO = (LoginConfigDTO) DispatchServiceHelper.invokeBizService("hrmp",
				"hbss", "IHBSSLoginService", "getHrLoginConfig",
				new Object[]{loginConfigNumber});

		String accountId = queryMap.get("accountId");
		String formKey = HrFilterUtil.getRequestFormKey(request, refererPath);
		String loginFormId = HrFilterUtil.getRequestCommonLoginFormId(request, refererPath);
		String bizFormId = loginConfigDTO.getRedirectFormId();

		String bizUserId = queryMap.get("bizUserId");

		String queryParam = "&loginConfigNumber=" + loginConfigNumber + "&bizFormId=" + bizFormId + "&bizUserId="
				+ bizUserId;

		String bizCustomParam = queryMap.get("bizCustomParam");
		if (StringUtils.isNotEmpty(bizCustomParam)) {
			bizCustomParam = HrFilterUtil.crlfFilter(bizCustomParam);
			// Unlike handleHrUserLogin, bizCustomParam is appended here without URL encoding, as
			// it appears in the Referer after CRLF filtering.
			queryParam += "&bizCustomParam=" + bizCustomParam;
		}

		// The configured language is used unless the request carries a "language" parameter, in
		// which case LoginLangUtils resolves it.
		String langCode = loginConfigDTO.getLangCode();
		String language = HrFilterUtil.xssEncode(request.getParameter("language"));
		if (StringUtils.isNotEmpty(language)) {
			langCode = LoginLangUtils.getLoginLanguage(request).toString();
		}

		return HrFilterUtil.getRequestHtmlPath(request, refererPath) + "?"
				+ getFormUriParamByGuest(accountId, formKey, loginFormId) + queryParam + "&language=" + langCode;
	}

	/**
	 * Both separators are regex patterns for String.split. Duplicate keys keep their first value,
	 * a part without "=" maps to "", and anything after a second "=" is dropped; "k=1＆k=2＆x" gives
	 * {k=1, x=""}.
	 */
	private Map<String, String> split(String separatorPattern, String separator, String sequence) {
		Map<String, String> map = new HashMap<>();
		for (String item : sequence.split(separatorPattern)) {
			String[] pair = item.split(separator);
			map.putIfAbsent(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
		}
		return map;
	}

	/**
	 * With accountId "A1", formKey "k" and formId "f" the result is
	 * "userId=Guest&needReset=true&accountId=A1&k=f", with no leading "&".
	 */
	private String getFormUriParamByGuest(String accountId, String formKey, String formId) {
		StringBuilder sb = new StringBuilder();
		sb.append("userId=Guest&needReset=true").append("&accountId=").append(accountId).append("&")
				.append(formKey).append("=").append(formId);
		return sb.toString();
	}

	private boolean isWithinMinute(long time) {
		long currentTime = System.currentTimeMillis();
		// Elapsed time is truncated to whole seconds: 45 s ago gives 60 - 45 = 15 > 0 (true),
		// while 60 s or more gives 0 or less (false, refresh). A future timestamp also gives true.
		int betweenSecond = (int) ((currentTime - time) / 1000);
		int second = MIN_2_SECOND - betweenSecond;
		return second > 0;
	}

	private long getHrSessionTimeout(HttpServletRequest request) {
		// 获取租户配置的超时时间(秒), 默认1800
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		// The property is read per tenant and taken as seconds; a non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		String sessionTimeout = SystemPropertyUtils.getProptyByTenant("kd.hr.session.timeout", tenantAlias);
		if (StringUtils.isEmpty(sessionTimeout)) {
			sessionTimeout = "1800";
		}
		// With the default of 1800 the expiry is now + 1,800,000 ms.
		return System.currentTimeMillis() + Long.parseLong(sessionTimeout) * 1000;
	}

	private String getHrUserSessionCookieName(String tenantAlias) {
		return HR_USER_COOKIE + tenantAlias;
	}

	/**
	 * The account id prefix is kept in the session id, followed by a random word generated with
	 * argument 100.
	 */
	private String getHrSessionId(String accountId) {
		return accountId + "_" + StringUtils.randomWord(100);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			// Loads DateUtil through the thread context class loader and replaces its static
			// lastCachedResult field with a ThreadLocal that starts as FALSE for each thread; any
			// reflection failure is only logged and the filter still starts.
			Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(DateUtil.class.getName());
			Field field = clazz.getDeclaredField("lastCachedResult");
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			field.set(null, ThreadLocal.withInitial(() -> Boolean.FALSE));
		} catch (Exception e) {
			LOGGER.error("reflectUpdate lastCachedResult error", e.getMessage());
		}
	}

	@Override
	public void destroy() {
		// ignore
	}
}
