// Stand-in for the Kingdee platform's DB: hands the SQL to one in-memory H2 database over JDBC.
// The tables of the platform that a job's SQL reads are created by the host (in tests: the test).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    public static boolean execute(DBRoute dbRoute, String sql) {
        return execute(dbRoute, sql, new Object[0]);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        try (Connection con = DriverManager.getConnection(URL);
             PreparedStatement ps = prepare(con, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> handler) {
        return query(dbRoute, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = DriverManager.getConnection(URL);
             PreparedStatement ps = prepare(con, sql, params)) {
            return handler.handle(ps.executeQuery());
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
