// Stand-in for the Kingdee platform's TXHandle: a transaction scope with its rollback flag. It undoes nothing:
// the stand-in's DB and store keep every write at once, also in a scope marked for rollback; closing the scope
// only tells its commit listeners whether it was marked (onRollbacked, onCommitted).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    // the transaction scopes of the thread (TX) and the commit listeners of this scope
    private final boolean inTX;

    private final java.util.List<CommitListener> listeners = new java.util.ArrayList<>();

    public TXHandle() {
        this(true);
    }

    TXHandle(boolean inTX) {
        this.inTX = inTX;
        TX.opened(this);
    }

    boolean isInTX() {
        return inTX;
    }

    void addCommitListener(CommitListener listener) {
        listeners.add(listener);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.closed(this);
        for (CommitListener listener : listeners) {
            if (rollback) {
                listener.onRollbacked();
            } else {
                listener.onCommitted();
            }
            listener.onEnded(rollback);
        }
    }
}
