// Stand-in for the Kingdee Cosmic platform's report cache: the last query of each report page.
package kd.bos.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.report.ReportQueryParam;

public class ReportCache {

    private final Map<String, ReportQueryParam> queryParams = new ConcurrentHashMap<>();

    public ReportQueryParam getReportQueryParam(String pageId) {
        return queryParams.get(pageId);
    }

    public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
        queryParams.put(pageId, queryParam);
    }

    public void clearReportQueryParam(String pageId) {
        queryParams.remove(pageId);
    }
}
