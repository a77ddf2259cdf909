package kd.macc.faf.helper;

import kd.bos.orm.query.QFilter;

/**
 * 报表发布数据：用户可查询的报表定义（pa_reportdefinition）为其本人创建的报表，或发布给该用户的报表（发布分录 publishentry 的用户）。
 */
public final class ReportPublishDataHelper {

    private ReportPublishDataHelper() {
    }

    public static QFilter getPermQFilterByUserId(long userId) {
        return new QFilter("creator", "=", userId).or(new QFilter("publishentry.user", "=", userId));
    }
}
