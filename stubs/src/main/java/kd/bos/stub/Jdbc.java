// Stand-in for the host platform's API (kd.bos): the in-memory H2 database behind the store, DB and TX.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.db.tx.TX;

public final class Jdbc {

    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";

    private static Connection shared;

    /** The connection of the innermost open TX handle, else the shared auto-commit connection. */
    public static Connection connection() {
        Connection tx = TX.currentConnection();
        return tx != null ? tx : shared();
    }

    /** The shared auto-commit connection. H2 commits a connection's open transaction on DDL, so make tables here. */
    public static synchronized Connection shared() {
        try {
            if (shared == null) {
                shared = open();
            }
            return shared;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new connection to the same database. */
    public static Connection open() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    /** Drops all tables and their data. */
    public static void reset() {
        try (java.sql.Statement st = shared().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            Store.CREATED.clear();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
