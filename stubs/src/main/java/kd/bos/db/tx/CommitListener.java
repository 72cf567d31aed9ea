// Stand-in for the Kingdee platform's CommitListener: told when the transaction it was added to commits or rolls back.
package kd.bos.db.tx;

public interface CommitListener {

    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    /** Told when the transaction ends, either way. */
    default void onEnded(boolean rollbacked) {
    }
}
