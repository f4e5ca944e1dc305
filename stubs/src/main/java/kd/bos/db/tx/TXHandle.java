// Stand-in for the host platform's API (kd.bos): one transaction on a JDBC connection of its own.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    final Connection connection;
    final boolean inTX;
    final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    TXHandle(Connection connection, boolean inTX) {
        this.connection = connection;
        this.inTX = inTX;
    }

    public void markRollback() {
        rollback = true;
    }

    /** Commits unless marked for rollback (then rolls back), then runs the listeners. */
    @Override
    public void close() {
        TX.pop(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (CommitListener listener : listeners) {
            if (rollback) {
                listener.onRollbacked();
            } else {
                listener.onCommitted();
            }
        }
    }
}
