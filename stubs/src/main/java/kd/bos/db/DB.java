// Stand-in for the host platform's API (kd.bos): runs SQL on the current connection and hands out new ids.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.stub.Jdbc;

public final class DB {

    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    /** A new id, unique in this run and above the ids scenarios give. */
    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Jdbc.connection().prepareStatement(sql)) {
            set(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = Jdbc.connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                set(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static void set(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
