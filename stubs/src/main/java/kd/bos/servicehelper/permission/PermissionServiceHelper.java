// Stand-in for the Kingdee platform's PermissionServiceHelper.
// The host holds who is an administrator: addAdminUser is the stand-in's setter, no platform call.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<Long> ADMIN_USERS = ConcurrentHashMap.newKeySet();

    public static void addAdminUser(long userId) {
        ADMIN_USERS.add(userId);
    }

    public static boolean isAdminUser(long userId) {
        return ADMIN_USERS.contains(userId);
    }
}
