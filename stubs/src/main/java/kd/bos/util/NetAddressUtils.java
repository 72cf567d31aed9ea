// Stand-in for the Kingdee platform's NetAddressUtils.
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class NetAddressUtils {

    public static String getRemoteHost(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
