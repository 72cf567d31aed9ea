// Stand-in for the Kingdee platform's DtxContext: the distributed-transaction session of the current thread
// (setDtxSession: the host's, when it runs the code inside one); none by default.
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxContext {

    private static final ThreadLocal<ECSession> SESSION = new ThreadLocal<>();

    public static ECSession getDtxSession() {
        return SESSION.get();
    }

    public static void setDtxSession(ECSession session) {
        SESSION.set(session);
    }
}
