package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** J29: a custom model report (FAFReportShowFormPlugin, FAFReportShowListPlugin) over report items and a model table. */
class CustomReportTest {

    static String values(DynamicObject row) {
        return row.getString("report_item") + " " + row.getBigDecimal("A!,!amount").stripTrailingZeros().toPlainString()
                + " " + row.getBigDecimal("B!,!amount").stripTrailingZeros().toPlainString();
    }

    @Test
    void itemsByDimensionAndByFormulaAreSummedPerColumnMemberAndLinkToTheSummaryQuery() throws IOException {
        Start.Outcome outcome = ReportRuns.run(ReportRuns.sample("j29-custom-report.json"));
        List<String> rows = ReportRuns.view(outcome).getRows().stream().map(CustomReportTest::values)
                .collect(Collectors.toList());
        assertEquals(List.of("营业收入 120 50", "营业成本 70 45", "毛利 50 5"), rows);
        String printed = outcome.printed.toString();
        String link = printed.substring(printed.indexOf("> click link A!,!amount on row 0"));
        assertTrue(link.contains("showForm faf_data_query"));
        assertTrue(link.contains("accountstorage=[6001, 6051]"));
        assertTrue(link.contains("\"item2\":[\"A\"]"));
    }

    @Test
    void aColumnLimitStillSumsEveryItemOfTheColumnsShown() throws IOException {
        JSONObject run = ReportRuns.sample("j29-custom-report.json");
        run.getJSONObject("entities").put("pa_reportshow", JSON.parseObject("{\"props\": {\"showcount\": \"int\"}}"));
        run.getJSONObject("report").getJSONObject("data").put("showcount", 1);
        List<String> rows = ReportRuns.view(ReportRuns.run(run)).getRows().stream()
                .map(row -> row.getString("report_item") + " " + row.getBigDecimal("A!,!amount"))
                .collect(Collectors.toList());
        assertEquals(List.of("营业收入 120.00", "营业成本 70.00", "毛利 50.00"), rows);
    }
}
