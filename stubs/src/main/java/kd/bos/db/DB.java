// Stand-in for the platform's raw SQL access: runs the SQL on the stand-in H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import standin.Store;

public class DB {
    private static PreparedStatement prepare(String sql, Object[] params) throws Exception {
        PreparedStatement ps = Store.sql().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i] instanceof kd.bos.dataentity.SqlParameter sp ? sp.getValue() : params[i];
            ps.setObject(i + 1, p instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
        return ps;
    }

    /**
     * The route is ignored in this stub, while the platform uses it to choose the database the SQL
     * runs on.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    row.put(md.getColumnLabel(c), rs.getObject(c));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        });
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = Store.genId();
        return ids;
    }
}
