// Stand-in for the Kingdee Cosmic platform's DB: one id sequence for the process, and SQL run on one embedded H2 database
// (every route goes to it; tables the code creates are created there).
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    private static final String URL = "jdbc:h2:mem:faf;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static long genLongId(String tableName) {
        return genGlobalLongId();
    }

    public static String genStringId(String tableName) {
        return String.valueOf(genGlobalLongId());
    }

    /** Keeps the sequence ahead of ids written from outside it. */
    public static void bumpId(Object pk) {
        if (pk instanceof Number) {
            SEQUENCE.accumulateAndGet(((Number) pk).longValue(), Math::max);
        }
    }

    /** A connection to the one H2 database (the caller closes it). */
    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw sqlError(e, URL);
        }
    }

    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection c = getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, tableName.toLowerCase(Locale.ROOT), new String[] {"TABLE", "BASE TABLE"})) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw sqlError(e, tableName);
        }
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        List<String> names = new ArrayList<>();
        try (Connection c = getConnection();
                ResultSet rs = c.getMetaData().getColumns(null, null, tableName.toLowerCase(Locale.ROOT), null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
            return names;
        } catch (SQLException e) {
            throw sqlError(e, tableName);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        update(route, sql, params);
        return true;
    }

    /** Runs one statement; the number of rows it changed. */
    public static int update(DBRoute route, String sql, Object... params) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw sqlError(e, sql);
        }
    }

    /** Runs one statement for each parameter row, in one transaction; the rows changed by each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            c.setAutoCommit(false);
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            c.commit();
            return counts;
        } catch (SQLException e) {
            throw sqlError(e, sql);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.toSql(), new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new KDException(e, new ErrorCode("bos.db.error", "%s: %s"), e.getMessage(), sql);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** The result as a DataSet; columns are named by their labels (lower case) and typed by their SQL types. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), dataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new MemoryDataSet(new RowMeta(fields), rows);
        });
    }

    /** The algo type of a JDBC column type. */
    public static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            default:
                return DataType.AnyType;
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Double || v instanceof Float) {
                v = BigDecimal.valueOf(((Number) v).doubleValue());
            } else if (v instanceof Enum) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static KDException sqlError(SQLException e, String sql) {
        return new KDException(e, new ErrorCode("bos.db.error", "%s: %s"), e.getMessage(), sql);
    }

    /** Drops every table (tests begin from an empty database). */
    public static void clear() {
        try (Connection c = getConnection(); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw sqlError(e, "DROP ALL OBJECTS");
        }
    }
}
