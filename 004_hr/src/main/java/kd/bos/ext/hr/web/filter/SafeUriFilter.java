/*
 * Resolves short "safe" links under /hr and redirects the browser to the right page. A request
 * passes through untouched unless its path starts with /hr, it has a non-empty "a" parameter and
 * SafeUriUtil accepts the path. Otherwise a guest request context is built first, because the
 * account id and language are later read from it. The hbss shortToLong service then maps the link
 * to its original URL and expiry time. The filter sends the user to the expiry page, the original
 * URL, a login page or the business form, depending on the link's loginConfigNumber and the HR
 * user cookie and cached session. Any failure is logged and answered with a JSON login error.
 */
package kd.bos.ext.hr.web.filter;

import com.google.common.base.Splitter;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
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
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.ext.hr.web.dto.LoginConfigDTO;
import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.ext.hr.web.util.HrFilterUtil;
import kd.bos.ext.hr.web.util.HrUserCacheUtil;
import kd.bos.ext.hr.web.util.SafeUriUtil;
import kd.bos.ext.hr.web.vo.HrUserSessionVO;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * The only field is the static logger, so no per-request data is kept on the instance.
 */
public class SafeUriFilter implements Filter {
    private static final Log LOGGER = LogFactory.getLog(SafeUriFilter.class);

    /**
     * Needs no setup; nothing is read from filterConfig.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String requestURI = HrFilterUtil.getURI(servletRequest);
        LOGGER.info("Got requestUri: {}.", requestURI);
        try {
            String accountParam = request.getParameter("a");
            // Both conditions must hold; any other request continues down the chain unchanged.
            boolean isSafeUriDo = requestURI.startsWith("/hr") && StringUtils.isNotEmpty(accountParam);
            if (!isSafeUriDo) {
                // 不处理
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            boolean isSafeUri = SafeUriUtil.isSafeUri(requestURI);
            if (!isSafeUri) {
                // 非安全链接，不处理
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            createGuestContext(request);
            String accountId = RequestContext.get().getAccountId();
            // Example: requestURI "/hr/x" with account id "100" gives the key "/hr/x?a=100"; other
            // request parameters are not part of the key.
            String uri = requestURI + "?a=" + accountId;

            LOGGER.info("querySafeUrlService start,uri={}", uri);
            SafeUrlDTO safeUrlDTO = (SafeUrlDTO) DispatchServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSSafeUrlService", "shortToLong",
                    new Object[]{uri});
            LOGGER.info("querySafeUrlService end,safeUrlDTO={}", safeUrlDTO);
            // Built before the checks because both the missing-URL and the expired branches
            // redirect to it.
            String formId = HrFilterUtil.getClientUrlExpiryFormId(request);
            String expiryPageUrl = HrFilterUtil.getFormUrlByGuest(request, accountId, formId);
            if (StringUtils.isEmpty(safeUrlDTO.getOriginUrl())) {
                // 短链接对应的原url不存在
                response.sendRedirect(expiryPageUrl);
                return;
            }
            Date expiryTime = safeUrlDTO.getExpiryTime();
            // after() is strict, so an expiry time equal to the current instant counts as expired.
            boolean isAfter = expiryTime.after(new Date());
            if (!isAfter) {
                LOGGER.info("uri is expired,uri={}", uri);
                response.sendRedirect(expiryPageUrl);
                return;
            }

            //跳转链接
            String originUrl = safeUrlDTO.getOriginUrl();
            String urlQuery;
            //mobile.html 链接只取查询串
            if (originUrl.contains("/mobile.html")) {
                URL netURL = new URL(originUrl);
                // getQuery returns null when the URL has no query; parseQuery then yields an empty
                // map, which leads to the plain redirect below.
                urlQuery = netURL.getQuery();
            } else {
                urlQuery = originUrl;
            }
            Map<String, String> queryParamMap = parseQuery(urlQuery);

            String loginConfigNumber = queryParamMap.get("loginConfigNumber");
            // 登录跳转链接标识
            String bizUserId = queryParamMap.get("bizUserId");
            // 登录跳转自定义参数
            String bizCustomParam = queryParamMap.get("bizCustomParam");
            LOGGER.info("Got originUrl: [{}], urlQuery: [{}], queryParamMap: [{}].", originUrl, urlQuery, queryParamMap);
            // A link with no login configuration needs no HR login, so the browser goes straight
            // to the original URL.
            if (StringUtils.isEmpty(loginConfigNumber)) {
                response.sendRedirect(originUrl);
                return;
            }
            LoginConfigDTO loginConfigDTO = (LoginConfigDTO) DispatchServiceHelper.invokeBizService("hrmp", "hbss",
                    "IHBSSLoginService", "getHrLoginConfig", new Object[]{loginConfigNumber});
            if (loginConfigDTO == null) {
                // The unknown number is URL-encoded before it is echoed into the plain-text
                // response.
                response.getWriter().write("loginConfig not found,number=" + URLEncoder.encode(loginConfigNumber, StandardCharsets.UTF_8.toString()));
                response.getWriter().flush();
                return;
            }
            // Computed once here because the no-cookie branch and both session-reset branches
            // redirect to it.
            String loginPageUrl = getLoginPageUrl(request, loginConfigDTO, queryParamMap);
            Cookie hrUserCookie = HrFilterUtil.getHrUserCookie(request);
            if (hrUserCookie == null) {
                // cookies中没有UserId但是找到了LoginConfigNumber，跳转登录页
                response.sendRedirect(loginPageUrl);
                return;
            }
            String cookieValue = hrUserCookie.getValue();
            // The cookie value is the key into the HR user cache, which is looked up per account.
            HrUserSessionVO hrUserSessionVO = HrUserCacheUtil.getCacheHrUserVO(accountId, cookieValue);

            if (hrUserSessionVO == null) {
                // session丢失，跳转至登录页
                HrFilterUtil.removeCookieAndSession(request, response, hrUserCookie.getName(), cookieValue);
                response.sendRedirect(loginPageUrl);
            } else if (hrUserSessionVO.getAccountId().equals(accountId) && hrUserSessionVO.getLoginConfigNumber().equals(loginConfigNumber)
                    && hrUserSessionVO.getBizUserId().equals(bizUserId)) {
                // The target form id comes from the cached session, not from the login
                // configuration.
                String bizFormPageUrl = getBizFormPageUrl(request, accountId, loginConfigNumber, hrUserSessionVO.getBizFormId(), bizUserId, bizCustomParam);
                response.sendRedirect(bizFormPageUrl);
            } else {
                // cookie对应的session值为其他企业userId或其他loginConfig
                HrFilterUtil.removeCookieAndSession(request, response, hrUserCookie.getName(), cookieValue);
                response.sendRedirect(loginPageUrl);
            }

        } catch (Exception ex) {
            // Covers every failure after the pass-through checks, such as service errors or a
            // malformed mobile.html URL; the exception message is appended to the localized error
            // text.
            LOGGER.error("SafeUriFilterError:", ex);
            KDException kdException = new KDException(LoginErrorCode.loginBizException,
                    new Object[]{Resources.getString("系统错误，请联系系统管理员！\n", "LoginFilter_3", "bos-login", new Object[0]) + ex.getMessage()});
            String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()), kdException.getMessage());

            try {
                ActionUtil.writeResponseJson(servletResponse, resp);
            } catch (Exception runtimeException) {
                // If the JSON reply cannot be written, the original exception is rethrown rather
                // than the write failure.
                throw ex;
            }
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Splits on '&', trims each part and keeps only parts containing '='. The key ends at the
     * first '=', so values may contain '='. The first occurrence of a key wins, and nothing is
     * URL-decoded. Example: "a=1&b=x=y&a=2&c" gives {a=1, b=x=y}. A null query gives an empty map.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String entry : Splitter.onPattern("&").trimResults().split(query)) {
            int idx = entry.indexOf('=');
            if (idx >= 0) {
                map.putIfAbsent(entry.substring(0, idx), entry.substring(idx + 1));
            }
        }
        return map;
    }

    private String getLoginPageUrl(HttpServletRequest request, LoginConfigDTO loginConfigDTO, Map<String, String> queryParamMap) {
        String loginFormId = HrFilterUtil.getClientCommonLoginFormId(request);
        // Example: config number "LC1", redirect form "f1" and bizUserId "u9" give
        // "&loginConfigNumber=LC1&bizFormId=f1&bizUserId=u9"; a missing bizUserId is appended as
        // the text "null".
        String queryParam = "&loginConfigNumber=" + loginConfigDTO.getLoginConfigNumber() + "&bizFormId=" + loginConfigDTO.getRedirectFormId() + "&bizUserId=" + queryParamMap.get("bizUserId");
        String bizCustomParam = queryParamMap.get("bizCustomParam");
        if (StringUtils.isNotEmpty(bizCustomParam)) {
            // CR/LF characters are filtered before the custom parameter goes into a redirect URL.
            bizCustomParam = HrFilterUtil.crlfFilter(bizCustomParam);
            queryParam += ("&bizCustomParam=" + bizCustomParam);
        }
        Account currentCenter = HrFilterUtil.getCurrentAccount(request);
        String langCode = loginConfigDTO.getLangCode();
        // The encoded value is only tested for emptiness; when a language parameter is present,
        // the request's login language replaces the configuration's langCode.
        String lang = HrFilterUtil.xssEncode(request.getParameter("language"));
        if (StringUtils.isNotEmpty(lang)) {
            langCode = LoginLangUtils.getLoginLanguage(request).toString();
        }
        // The base URL uses the account from HrFilterUtil.getCurrentAccount, not the account id
        // read in doFilter.
        return HrFilterUtil.getFormUrlByGuest(request, currentCenter.getAccountId(), loginFormId) + queryParam + "&language=" + langCode;
    }

    /**
     * Unlike the login URL, this one carries no bizFormId parameter, because the form id is
     * already the target of the URL.
     */
    private String getBizFormPageUrl(HttpServletRequest request, String accountId, String loginConfigNumber, String formId, String bizUserId, String bizCustomParam) {
        String queryParam = "&loginConfigNumber=" + loginConfigNumber + "&bizUserId=" + bizUserId;
        if (StringUtils.isNotEmpty(bizCustomParam)) {
            bizCustomParam = HrFilterUtil.crlfFilter(bizCustomParam);
            queryParam += ("&bizCustomParam=" + bizCustomParam);
        }
        // The language comes from the request context set up by createGuestContext, which derives
        // it from the "l" parameter.
        return HrFilterUtil.getFormUrlByGuest(request, accountId, formId) + queryParam + "&language=" + RequestContext.get().getLang().toString();
    }

    /**
     * Resolves the account from the "a" parameter and the tenant from the reverse proxy, then
     * takes the language from "l". It derives a guest session id from account, tenant, language
     * and remote host, and installs a request context with that session.
     */
    private void createGuestContext(HttpServletRequest request) {
        String tenantId = RevProxyUtil.getTenantId(request);
        String accountId = LoginUtils.getParamerter(request, "a");
        Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
        Lang lang = LoginLangUtils.getLang(LoginUtils.getParamerter(request, "l"));
        String address = NetAddressUtils.getRemoteHost(request);
        String sessionId = LoginUtils.getGuestSessionId(currentCenter.getAccountId(), currentCenter.getTenantId(), lang, address);

        // Guest session data is looked up per cluster, tenant, account and language.
        SessionInfo sessionInfo = SessionUtils.getGuestSessionData(Instance.getClusterName(), currentCenter.getTenantId(), currentCenter.getAccountId(), lang);
        RequestContextCreator.create(request, sessionId, sessionInfo);
    }
}
