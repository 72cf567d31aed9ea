// Stand-in for the Kingdee platform's DtxFactory: opens distributed-transaction sessions.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxFactory {

    public static ECSession createEC(String bizKey) {
        return new ECSession(bizKey);
    }
}
