package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** J21: the summary data query faf_data_query with FAFDataQueryReviewFormPlugin and FAFDataQueryReviewListPlugin. */
class SummaryQueryTest {

    @Test
    void rowsOfTheOrgAccountAndDateRangeAreShown() throws IOException {
        Start.Outcome outcome = ReportRuns.run(ReportRuns.sample("j21-summary-query.json"));
        List<Object> ids = ReportRuns.view(outcome).getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(List.of(61L, 62L), ids);
        assertTrue(outcome.printed.toString().contains("amount"));
        assertTrue(outcome.printed.toString().contains("组织：总部；"), outcome.printed.toString());
    }

    @Test
    void aQueryWithoutAnEndDateIsRefused() throws IOException {
        JSONObject run = ReportRuns.sample("j21-summary-query.json");
        run.getJSONObject("report").getJSONObject("data").remove("enddate");
        String printed = ReportRuns.run(run).printed.toString();
        assertTrue(printed.contains("showTipNotification 请按要求填写日期范围。\n  query refused"), printed);
    }
}
