// Stand-in for the Kingdee Cosmic platform's ReportShowParameter: the show parameter of a report form, with the query
// it opens with.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam;
    private boolean linkQuery;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** The query the report opens with. */
    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public boolean isLinkQuery() {
        return linkQuery;
    }

    /** Whether the report is opened from another one (its query given, not asked for). */
    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
    }
}
