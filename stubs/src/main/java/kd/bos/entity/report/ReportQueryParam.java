// Stand-in for the Kingdee Cosmic platform's ReportQueryParam: what a report query is run with (filter panel,
// custom filters and custom parameters).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();
    private List<QFilter> customFilter = new ArrayList<>();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    /** The order the rows are asked in; a report form plug-in may carry its own text in it to the list-data plug-in. */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    /** How the report is queried by batches. */
    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
