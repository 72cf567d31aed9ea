// Stand-in for the Kingdee platform's RevProxyUtil: the tenant of a request, as the reverse proxy passes it on in
// the tenantid header (empty when the host serves one tenant).
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

    public static String getTenantId(HttpServletRequest request) {
        String tenantId = request.getHeader("tenantid");
        return tenantId == null ? "" : tenantId;
    }

    /** The url with a slash at its end. */
    public static String addSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    public static String getTenantCode(HttpServletRequest request) {
        return getTenantId(request);
    }
}
