// Stand-in for the platform's transactions (stubs/): close commits unless markRollback was called.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final Connection outer;
    private boolean rollback;

    TXHandle(Connection connection, Connection outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.bind(outer);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
