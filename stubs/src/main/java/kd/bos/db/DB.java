// Stand-in for the Kingdee platform's DB: hands the SQL to one in-memory H2 database over JDBC, inside a
// transaction scope (TX) on the connection of its transaction, outside one on a connection that commits each
// statement. The KSQL forms of the project's DDL are put in H2's words first (toH2).
// The tables of the platform that a job's SQL reads are created by the host (in tests: the test).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public class DB {

    /** The stand-in's one database; a transaction scope (TXHandle) opens its connection to it. */
    public static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    public static boolean execute(DBRoute dbRoute, String sql) {
        try (Connection own = own(); Statement st = con(own).createStatement()) {
            st.execute(toH2(sql));
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> handler) {
        try (Connection own = own(); Statement st = con(own).createStatement()) {
            return handler.handle(st.executeQuery(sql));
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        try (Connection own = own(); PreparedStatement st = prepare(con(own), sql, params)) {
            st.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        try (Connection own = own(); PreparedStatement st = con(own).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                setParams(st, params);
                st.addBatch();
            }
            return st.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection own = own(); PreparedStatement st = prepare(con(own), sql, params)) {
            return handler.handle(st.executeQuery());
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The rows the query selects, fields named by the column labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return queryDataSet(algoKey, dbRoute, sql, new Object[0]);
    }

    /** The rows the query selects with the parameters given for its ? marks (none when null). */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return query(dbRoute, sql, params == null ? new Object[0] : params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase(), DataType.AnyType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sql) {
        return queryDataSet(algoKey, dbRoute, sql.getSql(), sql.getParams());
    }

    public static boolean exitsTable(DBRoute dbRoute, String tableName) {
        try (Connection con = DriverManager.getConnection(URL);
             ResultSet rs = con.getMetaData().getTables(null, null, tableName.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(tableName, e);
        }
    }

    public static long genLongId(String tableName) {
        return ID_SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableName);
        }
        return ids;
    }

    /** A connection of its own, committing each statement, for SQL outside a transaction scope; null inside one. */
    private static Connection own() throws SQLException {
        return TX.connection() == null ? DriverManager.getConnection(URL) : null;
    }

    /** The connection the SQL runs on: its own, else the one of the thread's transaction (TX). */
    private static Connection con(Connection own) throws SQLException {
        return own != null ? own : TX.connection();
    }

    /**
     * The KSQL forms that the project's DDL uses, in H2's words: IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES
     * WHERE KSQL_TABNAME = 't') CREATE TABLE t, EXEC P_ALTERPK 'pk', 't', 'columns', ... (t's primary key) and
     * CREATE UNIQUE CLUSTERED INDEX.
     */
    private static String toH2(String sql) {
        return sql.replaceFirst("(?is)^\\s*IF NOT EXISTS\\s*\\(\\s*SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME\\s*=\\s*'([^']*)'\\s*\\)"
                        + "\\s*CREATE TABLE\\s+\\1\\b", "CREATE TABLE IF NOT EXISTS $1")
                .replaceFirst("(?is)^\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'.*",
                        "ALTER TABLE $2 ADD CONSTRAINT $1 PRIMARY KEY ($3)")
                .replaceFirst("(?i)CREATE UNIQUE CLUSTERED INDEX", "CREATE UNIQUE INDEX");
    }

    private static final AtomicLong ID_SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000L);

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql);
        setParams(st, params);
        return st;
    }

    private static void setParams(PreparedStatement st, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            st.setObject(i + 1, value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    ? new Timestamp(((java.util.Date) value).getTime()) : value);
        }
    }

    public static boolean execute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
        return execute(dbRoute, sqlBuilder.getSql(), sqlBuilder.getParams());
    }

}
