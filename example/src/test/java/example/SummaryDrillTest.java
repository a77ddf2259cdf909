package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * J23: from a row of the summary query, its detail rows (faf_data_query_d with FAFDataQueryDetailFormPlugin and
 * FAFDataQueryDetailListPlugin), and from a detail row its source bill.
 */
class SummaryDrillTest {

    @Test
    void aSummaryRowDrillsToItsDetailRowsAndADetailRowToItsSourceBill() throws IOException {
        JSONObject run = ReportRuns.sample("j21-summary-query.json");
        run.getJSONObject("report").put("actions", JSON.parseArray("[{\"query\": true},"
                + " {\"hyperLink\": \"field_review_detail\", \"row\": 0},"
                + " {\"openShown\": \"faf_data_query_d\", \"plugins\": [\"kd.macc.faf.dataquery.query.FAFDataQueryDetailFormPlugin\"],"
                + "  \"listPlugin\": \"kd.macc.faf.dataquery.query.FAFDataQueryDetailListPlugin\","
                + "  \"actions\": [{\"hyperLink\": \"datastatus\", \"row\": 2}]}]"));
        String printed = ReportRuns.run(run).printed.toString();
        String detail = printed.substring(printed.indexOf("report faf_data_query_d"));
        assertTrue(detail.contains("id=71"));
        assertTrue(detail.contains("id=72"));
        assertTrue(!detail.contains("id=73"));
        assertTrue(detail.contains("ar_finarbill"));
    }
}
