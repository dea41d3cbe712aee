// 宿主平台（kd.bos）的替身：原始SQL，在内存H2库上执行，每个路由一个库，首次使用时按 schema/<路由>.sql 建表
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.MemoryStore;

public class DB {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        Connection connection = CONNECTIONS.get(key);
        if (connection == null) {
            // SQL here runs in H2's dialect and types, not the production database's, and
            // DB_CLOSE_DELAY=-1 keeps each route's database alive until the process ends.
            connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/schema/" + key + ".sql'");
            }
            CONNECTIONS.put(key, connection);
        }
        return connection;
    }

    private static <T> T run(DBRoute route, String sql, List<Object[]> paramsList, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
            if (handler != null) {
                bind(ps, paramsList.get(0));
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
            return null;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("DB", e.getMessage()));
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        List<Object[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        return run(route, sql, paramsList, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static void execute(DBRoute route, String sql) {
        executeBatch(route, sql, Collections.singletonList(new Object[0]));
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        executeBatch(route, sql.getSQL(), Collections.singletonList(sql.getParams()));
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(route, sql, paramsList, null);
    }

    /** 结果集读入内存 */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        // This stub ignores algoKey and reads every row into memory at once.
        return query(route, sql, rs -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    /** 从实体库的同一id序列取号 */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
