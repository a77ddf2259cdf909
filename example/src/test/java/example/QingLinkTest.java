package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** J27: a Qing custom hyperlink (QingRptFafLinkQuery) opens the summary query of a model filtered by a dimension value. */
class QingLinkTest {

    @Test
    void theLinkOpensTheSummaryQueryOfTheModelFilteredByTheClickedValue() throws IOException {
        JSONObject run = ReportRuns.sample("j21-summary-query.json");
        run.getJSONObject("report").put("actions", JSON.parseArray("["
                + "{\"qingLink\": \"kd.macc.faf.qing.QingRptFafLinkQuery\", \"params\": {\"p1_system\": \"S01\", \"p2_model\": \"M21\","
                + "  \"p3_number\": [{\"_value\": \"account\"}], \"p4_value\": [{\"_value\": \"6051\"}]}},"
                + " {\"openShown\": \"faf_data_query\", \"behindLicenceCheck\": true, \"plugins\": [\"kd.macc.faf.dataquery.query.FAFDataQueryReviewFormPlugin\"],"
                + "  \"listPlugin\": \"kd.macc.faf.dataquery.query.FAFDataQueryReviewListPlugin\", \"actions\": [{\"query\": true}]}]"));
        JSONObject report = run.getJSONObject("report");
        report.getJSONArray("actions").getJSONObject(1).put("basedata", report.getJSONObject("basedata"));
        String printed = ReportRuns.run(run).printed.toString();
        String linked = printed.substring(printed.indexOf("> open shown faf_data_query"));
        assertTrue(linked.contains("id=63"));
        assertFalse(linked.contains("id=61"));
    }
}
