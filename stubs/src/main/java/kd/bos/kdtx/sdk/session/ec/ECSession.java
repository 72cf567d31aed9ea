// Stand-in for the Kingdee platform's ECSession: a distributed-transaction session that registers eventual-consistency
// services. The kdtx host is not here: every registration is kept (getRegistrations) for the host to read.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;

public class ECSession {

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private final String bizKey;

    private DBRoute dbRoute;

    boolean async;

    public ECSession(String bizKey) {
        this.bizKey = bizKey;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void register(String cloudId, String appId, String serviceName, CommonParam param) {
        REGISTRATIONS.add(new Registration(bizKey, dbRoute == null ? null : dbRoute.getRouteKey(), cloudId, appId,
                serviceName, param, async));
    }

    private static final List<ECSession> SESSIONS = new CopyOnWriteArrayList<>();

    private String businessType;

    private List<String> businessInfo = new ArrayList<>();

    /** Begun and not yet committed or rolled back. */
    private boolean unfinished;

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo;
    }

    public void begin() {
        unfinished = true;
        SESSIONS.add(this);
    }

    /** Registers an eventual-consistency service with its own parameter, for the business ids given. */
    public void register(String cloudId, String appId, String serviceName, Object param, Object callbackParam,
                         List<String> businessInfo) {
        Registration registration = new Registration(bizKey, dbRoute == null ? null : dbRoute.getRouteKey(),
                cloudId, appId, serviceName, null, async);
        registration.serviceParam = param;
        REGISTRATIONS.add(registration);
    }

    public void commit() {
        unfinished = false;
    }

    public void rollback() {
        unfinished = false;
    }

    /** The business ids of the type given that sessions begun and not finished still hold. */
    public static List<String> getUnfinishedBusinessInfo(String businessType, List<String> businessIds) {
        List<String> unfinishedIds = new ArrayList<>();
        for (ECSession session : SESSIONS) {
            if (session.unfinished && businessType.equals(session.businessType)) {
                for (String id : session.businessInfo) {
                    if (businessIds.contains(id) && !unfinishedIds.contains(id)) {
                        unfinishedIds.add(id);
                    }
                }
            }
        }
        return unfinishedIds;
    }

    /** The services registered so far, oldest first. */
    public static List<Registration> getRegistrations() {
        return new ArrayList<>(REGISTRATIONS);
    }

    public static void reset() {
        REGISTRATIONS.clear();
        SESSIONS.clear();
    }

    /** One registered EC service with its parameter. */
    public static class Registration {
        public final String bizKey;
        public final String routeKey;
        public final String cloudId;
        public final String appId;
        public final String serviceName;
        public final CommonParam param;
        public final boolean async;

        /** The parameter of a service registered with a parameter of its own (not a CommonParam). */
        public Object serviceParam;

        Registration(String bizKey, String routeKey, String cloudId, String appId, String serviceName,
                     CommonParam param, boolean async) {
            this.bizKey = bizKey;
            this.routeKey = routeKey;
            this.cloudId = cloudId;
            this.appId = appId;
            this.serviceName = serviceName;
            this.param = param;
            this.async = async;
        }
    }
}
