package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.stub.Jdbc;

class TxTest {

    private static final String SQL = "update t_txtest set famount = famount - ? where fid = ? ;";

    @Test
    void rollbackKeepsDataAndCommitChangesItAndRunsListener() throws SQLException {
        Jdbc.reset();
        try (Statement st = Jdbc.connection().createStatement()) {
            st.execute("create table t_txtest (fid bigint primary key, famount decimal(23,10))");
            st.execute("insert into t_txtest values (1, 10)");
        }
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(new DBRoute("scm"), SQL, new Object[]{new BigDecimal("4"), 1L});
            assertEquals(0, new BigDecimal("6").compareTo(amount()));
            tx.markRollback();
        }
        assertEquals(0, BigDecimal.TEN.compareTo(amount()));

        AtomicBoolean committed = new AtomicBoolean();
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(new DBRoute("scm"), SQL, new Object[]{new BigDecimal("4"), 1L});
            TX.addCommitListener(() -> committed.set(true));
        }
        assertTrue(committed.get());
        assertEquals(0, new BigDecimal("6").compareTo(amount()));
    }

    private static BigDecimal amount() throws SQLException {
        try (Statement st = Jdbc.connection().createStatement();
                ResultSet rs = st.executeQuery("select famount from t_txtest where fid = 1")) {
            rs.next();
            return rs.getBigDecimal(1);
        }
    }
}
