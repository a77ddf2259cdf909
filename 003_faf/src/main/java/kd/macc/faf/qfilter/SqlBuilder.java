/*
 * Collects SQL fragments in order and joins them, adding one space before any fragment that does
 * not already start with one.
 */
package kd.macc.faf.qfilter;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    private List<Seg> segs = new ArrayList<>(16);

    public SqlBuilder append(String sqlPart) {
        Seg seg = new Seg();
        seg.sqlPart = sqlPart;
        segs.add(seg);
        return this;
    }

    public String toSql() {
        StringBuilder sb = new StringBuilder();
        for (Seg seg : segs) {
            String sql = seg.toSql();
            // E.g. "select a" then " from t" gives " select a from t"; the result keeps the
            // leading space.
            if (sql.charAt(0) != ' ') {
                sb.append(' ');
            }
            sb.append(sql);
        }
        return sb.toString();
    }

    private static class Seg {
        private String sqlPart;

        private String toSql() {
            return sqlPart;
        }
    }
}
