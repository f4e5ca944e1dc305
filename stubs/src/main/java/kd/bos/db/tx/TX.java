// Stand-in for the host platform's API (kd.bos): transaction handles per thread, each on its own connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.stub.Jdbc;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    /** Opens an independent transaction. */
    public static TXHandle requiresNew() {
        return open(true);
    }

    /** Suspends the running transaction: the work inside goes to a connection of its own. */
    public static TXHandle notSupported() {
        return open(false);
    }

    private static TXHandle open(boolean inTX) {
        try {
            Connection connection = Jdbc.open();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, inTX);
            HANDLES.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean inTX() {
        TXHandle handle = HANDLES.get().peek();
        return handle != null && handle.inTX;
    }

    public static void markRollback() {
        TXHandle handle = HANDLES.get().peek();
        if (handle != null) {
            handle.markRollback();
        }
    }

    public static void addCommitListener(CommitListener listener) {
        HANDLES.get().peek().listeners.add(listener);
    }

    /** The connection of the innermost open handle, or null. */
    public static Connection currentConnection() {
        TXHandle handle = HANDLES.get().peek();
        return handle == null ? null : handle.connection;
    }

    static void pop(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
