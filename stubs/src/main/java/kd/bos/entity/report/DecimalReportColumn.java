// Stand-in for the Kingdee Cosmic platform's DecimalReportColumn: a number column.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;

    private boolean needFormat;

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }
}
