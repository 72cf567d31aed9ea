// Stand-in for the Kingdee platform's TX: opens transaction scopes (TXHandle) on the thread. requiresNew begins a
// transaction of its own, required joins the open one (or begins one), notSupported runs outside any.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(true, null);
    }

    public static TXHandle required() {
        return new TXHandle(true, current());
    }

    // the open scopes of the thread, innermost first: current (inTX, the commit listeners, DB's connection) reads them

    private static final ThreadLocal<java.util.Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    public static TXHandle required(String tag) {
        return required();
    }

    public static TXHandle requiresNew(String tag) {
        return requiresNew();
    }

    /** A scope outside any transaction. */
    public static TXHandle notSupported() {
        return new TXHandle(false, null);
    }

    public static boolean inTX() {
        return current() != null;
    }

    /** The innermost open scope of the thread when it is in a transaction; null otherwise. */
    private static TXHandle current() {
        TXHandle current = SCOPES.get().peek();
        return current != null && current.isInTX() ? current : null;
    }

    /** The route key written in the open transaction: the stand-in's DB does not tell it, so none. */
    public static String getWrittenRouteKey() {
        return null;
    }

    /** Adds a listener to the open transaction: it hears of the commit or rollback when that scope closes. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = current();
        if (current == null) {
            throw new IllegalStateException("TX: no transaction to add a commit listener to");
        }
        current.addCommitListener(listener);
    }

    /** The connection of the thread's open transaction, which the stand-in's DB runs its SQL on; null outside one. */
    public static java.sql.Connection connection() throws java.sql.SQLException {
        TXHandle current = current();
        return current == null ? null : current.connection();
    }

    static void opened(TXHandle handle) {
        SCOPES.get().push(handle);
    }

    static void closed(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
