// Stand-in for the Kingdee platform's ECGlobalSession: an eventual-consistency session of the distributed
// transaction. It keeps what it is given (begin, the services registered, business type and info, async) for
// the host to read back (getSessions); running the registered services later is the platform's. A session begun
// in a transaction scope is the thread's current session until that scope closes.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.constant.Propagation;

public class ECGlobalSession {

    private static final List<ECGlobalSession> SESSIONS = new CopyOnWriteArrayList<>();

    private static final ThreadLocal<ECGlobalSession> CURRENT = new ThreadLocal<>();

    public final String name;
    public final DBRoute dbRoute;
    public final Propagation propagation;
    public final List<Object[]> services = new ArrayList<>();
    public String businessType;
    public List<String> businessInfo;
    public boolean async;
    public GlobalSessionType type;

    private ECGlobalSession(String name, DBRoute dbRoute, Propagation propagation) {
        this.name = name;
        this.dbRoute = dbRoute;
        this.propagation = propagation;
    }

    public static void begin(String name, DBRoute dbRoute, Propagation propagation) {
        ECGlobalSession session = new ECGlobalSession(name, dbRoute, propagation);
        SESSIONS.add(session);
        CURRENT.set(session);
        if (TX.inTX()) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    if (CURRENT.get() == session) {
                        CURRENT.remove();
                    }
                }
            });
        }
    }

    public static void begin(String name, DBRoute dbRoute) {
        begin(name, dbRoute, (Propagation) null);
    }

    public static void begin(String name, DBRoute dbRoute, GlobalSessionType type) {
        begin(name, dbRoute, (Propagation) null);
        CURRENT.get().type = type;
    }

    /** Begins a session; join: the thread's current session (begun in a scope still open) is joined. */
    public static void begin(String name, DBRoute dbRoute, boolean join) {
        if (!join || CURRENT.get() == null) {
            begin(name, dbRoute, (Propagation) null);
        }
    }

    public static void register(String cloudId, String appId, String serviceName, Param param) {
        register(cloudId, appId, serviceName, param, null, null);
    }

    /** Registers a service of a cloud and app, with its parameter, in the current session. */
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
                                String bizId) {
        CURRENT.get().services.add(new Object[]{cloudId, appId, serviceName, param, branchScenesCode, bizId});
    }

    public static void setBusinessType(String businessType) {
        CURRENT.get().businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        CURRENT.get().businessInfo = businessInfo;
    }

    public static void setAsync(boolean async) {
        CURRENT.get().async = async;
    }

    /** The sessions begun so far, oldest first. */
    public static List<ECGlobalSession> getSessions() {
        return new ArrayList<>(SESSIONS);
    }

    /** Forgets the sessions: the host starts again. */
    public static void reset() {
        SESSIONS.clear();
        CURRENT.remove();
    }
}
