// Stand-in for the Kingdee platform's UserServiceHelper: the current user, from the RequestContext.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    private static final java.util.Map<Long, java.util.List<Long>> USER_ORGS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The orgs the user belongs to (setOrgsUserJoin: the host's, the user's org assignments). */
    public static java.util.List<Long> getOrgsUserJoin(long userId) {
        return USER_ORGS.getOrDefault(userId, new java.util.ArrayList<>());
    }

    public static void setOrgsUserJoin(long userId, java.util.List<Long> orgIds) {
        USER_ORGS.put(userId, orgIds);
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
