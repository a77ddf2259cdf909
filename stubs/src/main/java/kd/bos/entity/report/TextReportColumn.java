// Stand-in for the Kingdee Cosmic platform's TextReportColumn: a text column.
package kd.bos.entity.report;

public class TextReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;
}
