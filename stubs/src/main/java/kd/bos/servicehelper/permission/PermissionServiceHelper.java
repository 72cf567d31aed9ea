// Stand-in for the Kingdee platform's PermissionServiceHelper.
// The host holds who is an administrator: addAdminUser is the stand-in's setter, no platform call.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static final Set<Long> ADMIN_USERS = ConcurrentHashMap.newKeySet();

    public static void addAdminUser(long userId) {
        ADMIN_USERS.add(userId);
    }

    public static boolean isAdminUser(long userId) {
        return ADMIN_USERS.contains(userId);
    }

    private static final Map<String, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();

    /** The host grants a user a permission item on an entity of an app, in the orgs given (null: all orgs): the stand-in's setter. */
    public static void grantPermission(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        PERM_ORGS.put(userId + "/" + appId + "/" + entityNum + "/" + permItemId,
                orgIds == null ? Collections.singletonList(-1L) : new ArrayList<>(orgIds));
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return PERM_ORGS.containsKey(userId + "/" + appId + "/" + entityNum + "/" + permItemId);
    }

    /** 1 when the user has the permission item on the entity in the org (granted in it or in all orgs), else 0. */
    public static int checkPermission(long userId, Long orgId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = PERM_ORGS.get(userId + "/" + appId + "/" + entityNum + "/" + permItemId);
        return orgs != null && (orgs.contains(-1L) || orgs.contains(orgId)) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
                                                  String permItemId, boolean includeSub) {
        // viewType and includeSub are ignored here, so only the orgs granted directly come back
        // and their subordinate orgs are left out.
        List<Long> orgs = PERM_ORGS.get(userId + "/" + appId + "/" + entityNum + "/" + permItemId);
        if (orgs != null && orgs.contains(-1L)) {
            return new HasPermOrgResult(true, null);
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, null, appId, entityNum, permItemId, true);
    }

    /** The same check in a dimension (only the org dimension is kept here). */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum,
                                      String permItemId) {
        return checkPermission(userId, Long.valueOf(orgId), appId, entityNum, permItemId);
    }
}
