package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * J24: from an allocated detail row of the summary query's drill, the rows it was allocated from (faf_reviewsource with
 * FAFReviewSourceFormPlugin and FAFReviewSourceListPlugin).
 */
class TraceSourceTest {

    @Test
    void anAllocatedRowShowsThePreExecutionRowsOfItsExecution() throws IOException {
        JSONObject run = ReportRuns.sample("j21-summary-query.json");
        run.getJSONObject("rows").getJSONArray("pa_m21_d").addAll(JSON.parseArray("["
                + "{\"id\": 74, \"dimhash\": \"h1\", \"collectstatus\": 0, \"datastatus\": 1, \"org\": 100, \"bizdate\": \"2024-01-10\","
                + " \"account\": 6001, \"amount\": 10.00, \"execparentbillid\": 900, \"subexeclogid\": 55},"
                + "{\"id\": 75, \"dimhash\": \"h9\", \"collectstatus\": 0, \"datastatus\": -1, \"org\": 100, \"bizdate\": \"2024-01-10\","
                + " \"account\": 6051, \"amount\": -10.00, \"execparentbillid\": 900, \"subexeclogid\": 55},"
                + "{\"id\": 76, \"dimhash\": \"h9\", \"collectstatus\": 0, \"datastatus\": -1, \"org\": 100, \"bizdate\": \"2024-01-10\","
                + " \"account\": 6051, \"amount\": -4.00, \"execparentbillid\": 901, \"subexeclogid\": 56}]"));
        run.getJSONObject("report").put("actions", JSON.parseArray("[{\"query\": true},"
                + " {\"hyperLink\": \"field_review_detail\", \"row\": 0},"
                + " {\"openShown\": \"faf_data_query_d\", \"plugins\": [\"kd.macc.faf.dataquery.query.FAFDataQueryDetailFormPlugin\"],"
                + "  \"listPlugin\": \"kd.macc.faf.dataquery.query.FAFDataQueryDetailListPlugin\","
                + "  \"actions\": [{\"hyperLink\": \"datastatus\", \"row\": 1},"
                + "   {\"openShown\": \"faf_reviewsource\", \"plugins\": [\"kd.macc.faf.dataquery.query.FAFReviewSourceFormPlugin\"],"
                + "    \"listPlugin\": \"kd.macc.faf.dataquery.query.FAFReviewSourceListPlugin\"}]}]"));
        String printed = ReportRuns.run(run).printed.toString();
        String trace = printed.substring(printed.indexOf("report faf_reviewsource"));
        assertTrue(trace.contains("id=75"));
        assertFalse(trace.contains("id=76"));
    }
}
