package kd.macc.faf.bservice.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * 报表界面的公共处理：按字段类型创建报表列，以及取出用户在报表列头上设置的过滤条件。
 */
public final class ReportViewHelper {

    private ReportViewHelper() {
    }

    /**
     * 创建报表列
     *
     * @param fieldKey  列字段标识
     * @param fieldType 字段类型：date、datetime、checkbox、bigint、integer、text
     * @param caption   列标题
     */
    public static AbstractReportColumn createReportColumn(String fieldKey, String fieldType, String caption) {
        ReportColumn column;
        if ("date".equals(fieldType) || "datetime".equals(fieldType)) {
            DateTimeReportColumn dateColumn = new DateTimeReportColumn();
            dateColumn.setMask("date".equals(fieldType) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
            dateColumn.setNeedFormat(true);
            column = dateColumn;
        } else {
            column = new ReportColumn();
        }
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        column.setCaption(new LocaleString(caption));
        return column;
    }

    /**
     * 报表列头上的过滤条件：只取报表当前列上的条件（列已变化的旧条件不再生效）
     */
    public static List<QFilter> getHeadFilters(ReportQueryParam queryParam, List<AbstractReportColumn> columns) {
        List<QFilter> headFilters = new ArrayList<>();
        if (queryParam == null || queryParam.getFilter() == null) {
            return headFilters;
        }
        Set<String> fieldKeys = new HashSet<>();
        collectFieldKeys(columns, fieldKeys);
        for (QFilter headFilter : queryParam.getFilter().getHeadFilters()) {
            if (headFilter != null && fieldKeys.contains(headFilter.getProperty())) {
                headFilters.add(headFilter);
            }
        }
        return headFilters;
    }

    private static void collectFieldKeys(List<AbstractReportColumn> columns, Set<String> fieldKeys) {
        if (columns == null) {
            return;
        }
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                fieldKeys.add(((ReportColumn) column).getFieldKey());
            } else if (column instanceof ReportColumnGroup) {
                collectFieldKeys(((ReportColumnGroup) column).getChildren(), fieldKeys);
            }
        }
    }
}
