// Stand-in for the Kingdee platform's TXHandle: a transaction scope. The SQL run inside it (DB) goes over the one
// connection of its transaction, opened on the first statement: closing the scope commits it, or rolls it back
// when the scope was marked for rollback (markRollback; the host marks it when its operation fails). A scope opened
// with TX.required inside another joins that one's transaction. H2 commits a CREATE, ALTER or DROP at once, with
// the transaction's statements before it: a table made in a scope rolled back stays. The in-memory store
// (DataStore) keeps its writes either way. Closing the transaction tells its commit listeners whether it was
// marked (onRollbacked, onCommitted).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    // the transaction scopes of the thread (TX) and the commit listeners of this scope
    private final boolean inTX;

    private final java.util.List<CommitListener> listeners = new java.util.ArrayList<>();

    // the scope whose transaction this one joined (none: its own), and the connection of its own transaction
    private final TXHandle joined;

    private Connection connection;

    TXHandle(boolean inTX, TXHandle joined) {
        this.inTX = inTX;
        this.joined = joined;
        TX.opened(this);
    }

    boolean isInTX() {
        return inTX;
    }

    void addCommitListener(CommitListener listener) {
        if (joined != null) {
            joined.addCommitListener(listener);
        } else {
            listeners.add(listener);
        }
    }

    Connection connection() throws SQLException {
        if (joined != null) {
            return joined.connection();
        }
        if (connection == null) {
            connection = DriverManager.getConnection(DB.URL);
            connection.setAutoCommit(false);
        }
        return connection;
    }

    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    @Override
    public void close() {
        TX.closed(this);
        if (joined != null) {
            return;
        }
        if (connection != null) {
            try (Connection con = connection) {
                if (rollback) {
                    con.rollback();
                } else {
                    con.commit();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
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
