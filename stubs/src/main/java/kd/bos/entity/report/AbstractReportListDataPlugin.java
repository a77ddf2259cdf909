// Stand-in for the Kingdee Cosmic platform's AbstractReportListDataPlugin: a report's list-data plug-in; the host asks
// it for the report's DataSet (in one go, or first the ids to batch by and then each batch) and for the columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    /** The rows of the report for a query (of the current batch when the report is queried by batches). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The rows to batch the query by (one column, the row ids), or null to query in one go. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    /** The report's columns: the ones of its design, changed or added to by the plug-in. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns == null ? new ArrayList<>() : columns;
    }

    /** The query being run. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
