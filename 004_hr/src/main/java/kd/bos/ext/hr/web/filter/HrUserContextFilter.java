/*
 * Servlet filter that puts the HR session identity into the platform RequestContext for requests
 * made from a business form page after an HR guest login. When the HR cookie is present and the
 * Referer query carries loginConfigNumber plus a form key whose value is not the common login
 * form, it stores an HrUserRequestContextDTO of cookie value and client type as JSON in the
 * YzjAppTicket slot. The request always continues down the chain, unless a malformed Referer
 * throws first.
 */
package kd.bos.ext.hr.web.filter;

import java.io.IOException;
import java.net.URL;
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

import kd.bos.context.RequestContext;
import kd.bos.ext.hr.web.dto.HrUserRequestContextDTO;
import kd.bos.ext.hr.web.util.HrFilterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class HrUserContextFilter implements Filter {

    private static final Log LOGGER = LogFactory.getLog(HrUserContextFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // do nothing
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;

        Cookie hrUserCookie = HrFilterUtil.getHrUserCookie(request);
        String referer = HrFilterUtil.xssEncode(request.getHeader("Referer"));
        LOGGER.info("Got hrUserCookie: {}, referer: {}.", hrUserCookie, referer);
        if (hrUserCookie != null && StringUtils.isNotEmpty(referer)) {
            // A malformed Referer throws MalformedURLException, which is an IOException, out of
            // doFilter before the chain runs.
            URL refererUrl = new URL(referer);
            String refererPath = refererUrl.getPath();
            String query = refererUrl.getQuery();
            Map<String, String> queryMap = null;

            // Only queries that contain a full-width ampersand and an equals sign are parsed.
            // Otherwise queryMap stays null and nothing is set.
            if (StringUtils.isNotEmpty(query) && query.contains("＆") && query.contains("=")) {
                try {
                    queryMap = split("＆", "=", query);
                } catch (Exception ex) {
                    LOGGER.error("resolveReferQueryError:", ex);
                }
            }

            if (queryMap != null && queryMap.containsKey("loginConfigNumber")
                    && queryMap.containsKey(HrFilterUtil.getRequestFormKey(request, refererPath))
                    && !queryMap.get(HrFilterUtil.getRequestFormKey(request, refererPath))
                    .equals(HrFilterUtil.getRequestCommonLoginFormId(request, refererPath))) {
                RequestContext requestContext = RequestContext.get();
                // An existing ticket is never overwritten, so the slot keeps whichever value was
                // placed there first.
                if (StringUtils.isEmpty(requestContext.getYzjAppTicket())) {
                    HrUserRequestContextDTO hrUserContextDTO =
                            new HrUserRequestContextDTO(hrUserCookie.getValue(), HrFilterUtil.getClientType(request));
                    requestContext.setYzjAppTicket(JSONUtils.toString(hrUserContextDTO));
                }
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
        // do nothing
    }

    /**
     * Same parsing as in HrLoginFilter: keys and values are trimmed, the first duplicate key wins,
     * and a bare key maps to an empty string.
     */
    private Map<String, String> split(String separatorPattern, String separator, String sequence) {
        Map<String, String> map = new HashMap<>();
        for (String item : sequence.split(separatorPattern)) {
            String[] pair = item.split(separator);
            map.putIfAbsent(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
        }
        return map;
    }
}
