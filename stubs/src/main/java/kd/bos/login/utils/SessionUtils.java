// Stand-in for the Kingdee platform's SessionUtils: the session data of a guest.
package kd.bos.login.utils;

import kd.bos.lang.Lang;
import kd.bos.session.SessionInfo;

public class SessionUtils {

    public static SessionInfo getGuestSessionData(String clusterName, String tenantId, String accountId, Lang lang) {
        return new SessionInfo(tenantId, accountId, lang);
    }
}
