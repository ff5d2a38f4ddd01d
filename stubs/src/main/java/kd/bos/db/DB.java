// Stand-in for the host platform (kd.bos): SQL on the host's database, which is an in-memory H2
// database here (one per run of the host runner), so the SQL of the plug-ins runs for real.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicInteger RUNS = new AtomicInteger();
    private static final AtomicLong IDS = new AtomicLong(900000L);
    private static volatile String url = next();

    /** A new database holding the app's own tables (the main code's db/schema.sql). */
    private static String next() {
        String next = "jdbc:h2:mem:host" + RUNS.incrementAndGet() + ";MODE=MySQL;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=TRUE"
            + ";INIT=CREATE ALIAS IF NOT EXISTS TO_DATE FOR 'kd.bos.db.KSqlFunctions.toDate'";
        try (Connection c = DriverManager.getConnection(next, "sa", ""); Statement s = c.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:/db/schema.sql'");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return next;
    }

    /** A fresh database for the next run, with no rows, its ids counted from the start again. */
    public static void reset() {
        url = next();
        IDS.set(900000L);
    }

    public static Connection connection() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long[] genLongIds(String table, int count) {
        long[] out = new long[count];
        for (int i = 0; i < count; i++) {
            out[i] = IDS.incrementAndGet();
        }
        return out;
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The query's rows, read at once into a DataSet whose fields are the result's column labels. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            String[] fields = new String[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return kd.bos.algo.dataset.ListDataSet.of(fields, rows);
        });
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** Whether the table exists in the database. */
    public static boolean exitsTable(DBRoute route, String table) {
        try (Connection c = connection(); ResultSet rs = c.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A new id unique across all tables. */
    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }
}
