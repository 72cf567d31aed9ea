// Stand-in for the Kingdee platform's KdtxRequestContext: the distributed transaction the current request runs in,
// by its xid (setXid: the host's); no xid when the request runs outside one.
package kd.bos.context;

public class KdtxRequestContext {

    private static final ThreadLocal<KdtxRequestContext> CURRENT = ThreadLocal.withInitial(KdtxRequestContext::new);

    private String xid;

    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}
