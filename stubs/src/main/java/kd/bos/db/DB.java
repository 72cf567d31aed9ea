// Stand-in for the Kingdee platform's DB: hands the SQL to one in-memory H2 database over JDBC.
// The tables of the platform that a job's SQL reads are created by the host (in tests: the test).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    public static boolean execute(DBRoute dbRoute, String sql) {
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            st.execute(sql);
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> handler) {
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            return handler.handle(st.executeQuery(sql));
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
