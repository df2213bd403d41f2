// Stand-in for the platform's transactions (stubs/): a JDBC transaction on a connection of its own.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    public static TXHandle requiresNew(String name) {
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            return new TXHandle(connection, DB.bind(connection));
        } catch (SQLException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
