// Stand-in for the Kingdee platform's LoginUtils: guest sessions kept in process (session id -> account),
// request parameters and the JSON answer of a failed login.
package kd.bos.login.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;

public class LoginUtils {

    private static final Map<String, String> SESSION_ACCOUNTS = new ConcurrentHashMap<>();

    /** Opens a guest session of the account and gives its id. */
    public static String getGuestSessionId(String accountId, String tenantId, Lang lang, String address) {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        SESSION_ACCOUNTS.put(sessionId, accountId);
        return sessionId;
    }

    /** The account of an open session, or null. */
    public static String getAccountIdFromSession(String globalSessionId) {
        return globalSessionId == null ? null : SESSION_ACCOUNTS.get(globalSessionId);
    }

    public static String getParamerter(HttpServletRequest request, String name) {
        return request.getParameter(name);
    }

    public static String getLoginResponse(String errorCode, String message) {
        JSONObject json = new JSONObject();
        json.put("success", false);
        json.put("errorCode", errorCode);
        json.put("error", message);
        return json.toJSONString();
    }
}
