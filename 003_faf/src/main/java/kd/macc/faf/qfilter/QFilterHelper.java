/*
 * Combines and rewrites QFilter trees: andConcat joins two filters while tolerating a missing
 * first one, and toSqlQFilter rebuilds a filter with each property name prefixed by "f", from
 * which toSql renders text.
 */
package kd.macc.faf.qfilter;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * QFilter处理工具类
 */
public final class QFilterHelper {

    public static QFilter andConcat(QFilter qFilter1, QFilter qFilter2) {
        if (qFilter1 != null) {
            return qFilter1.and(qFilter2);
        }
        // With a null first filter the second is returned as is, which may itself be null.
        return qFilter2;
    }

    /**
     * 将ORM的qfilter对象，转换为SQL的qfilter对象
     *
     * @param ormQFilter ormQFilter
     * @return sqlQFilter
     */
    public static QFilter toSqlQFilter(QFilter ormQFilter) {
        if (ormQFilter == null) {
            return null;
        }
        // E.g. a filter on "name" becomes one on "fname", keeping the compare operator and value.
        QFilter sqlQFilter = new QFilter("f" + ormQFilter.getProperty(), ormQFilter.getCP(), ormQFilter.getValue());
        List<QFilter.QFilterNest> nestList = ormQFilter.getNests(false);
        if (nestList != null) {
            // Nested filters are converted recursively and reattached with their original and/or
            // link, in list order.
            for (QFilter.QFilterNest nest : nestList) {
                QFilter filter = nest.getFilter();
                if (nest.isAnd()) {
                    sqlQFilter.and(toSqlQFilter(filter));
                } else {
                    sqlQFilter.or(toSqlQFilter(filter));
                }
            }
        }
        return sqlQFilter;
    }

    /**
     * 将ORM的qfilter对象，转换为SQL语句
     *
     * @param ormQFilter ormQFilter
     * @return sql
     */
    public static String toSql(QFilter ormQFilter) {
        QFilter sqlQFilter = toSqlQFilter(ormQFilter);
        if (sqlQFilter == null) {
            return "";
        }
        return sqlQFilter.toString();
    }
}
