// Stand-in for the Kingdee Cosmic platform's DateTimeReportColumn: a date column with its display mask.
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {

    private static final long serialVersionUID = 1L;

    private boolean needFormat;
    private String mask;

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
