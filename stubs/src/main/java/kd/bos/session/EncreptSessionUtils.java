// Stand-in for the Kingdee platform's EncreptSessionUtils: puts the current login session, as a token, in a url so
// the page opened from it is signed in. The session is the request's; here its user and account go in clear.
package kd.bos.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {

    public static String encryptTokenLoinSession(String url) throws UnsupportedEncodingException {
        RequestContext context = RequestContext.get();
        String token = URLEncoder.encode(context.getAccountId() + ":" + context.getUserId(), "utf-8");
        return url + (url.contains("?") ? "&" : "?") + "kdtoken=" + token;
    }
}
