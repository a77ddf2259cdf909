package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;

/** J20: the data-check exception list (DataDetailFormPlugin, DataDetailReportListDataPlugin), opened from a check report. */
class CheckExceptionListTest {

    @AfterEach
    void forgetTheReportsFields() {
        EntityMetadataCache.removeDataEntityType("faf_datadetail");
    }

    @Test
    void theRowsFailingTheCheckConditionAreListedAndARowMarkedPassedLeavesTheListAndItsQingPage() throws IOException {
        String printed = ReportRuns.run(ReportRuns.sample("j20-check-exceptions.json")).printed.toString();
        String rows = printed.substring(printed.indexOf("> query"), printed.indexOf("> select"));
        assertTrue(rows.contains("row {id=81"));
        assertTrue(rows.contains("row {id=83"));
        assertFalse(rows.contains("id=82"));
        assertFalse(rows.contains("id=86"));
        // opened from its check report: the report's condition row takes the result, the list shows it
        assertTrue(rows.contains("invokeControlMethod tips.setText [错误]"), rows);
        assertTrue(rows.contains("updateControlMetadata nopasscount {fc=#F0262D}"));
        assertEquals("3", MemoryStore.get().load("faf_datacheckreport", 4001L)
                .getDynamicObjectCollection("entryentity").get(0).getString("conditioncheckresult"));
        assertTrue(printed.contains("showConfirm 标记通过后的数据在对应的校验条件执行时将视为通过，请确认是否继续。"));
        String refreshed = printed.substring(printed.indexOf("> confirm Yes"));
        assertTrue(refreshed.contains("showSuccessNotification 标记成功。"));
        assertTrue(refreshed.contains("row {id=81"));
        assertFalse(refreshed.contains("row {id=83"));
        String qing = printed.substring(printed.indexOf("> open qing"));
        assertTrue(qing.contains("qing row [81, 总部, 2024年1期, 701, 主营业务收入, A, 100]"), qing);
        assertFalse(qing.contains("qing row [83"));
    }

    @Test
    void whenEveryFailingRowIsMarkedPassedTheRefreshPassesTheCheckReport() throws IOException {
        JSONObject run = ReportRuns.sample("j20-check-exceptions.json");
        run.getJSONObject("report").getJSONArray("actions").set(1, JSON.parseObject("{\"select\": [1, 2]}"));
        String printed = ReportRuns.run(run).printed.toString();
        assertTrue(printed.substring(printed.indexOf("> confirm Yes")).contains("invokeControlMethod tips.setText [通过]"), printed);
        DynamicObject report = MemoryStore.get().load("faf_datacheckreport", 4001L);
        assertEquals("1", report.getDynamicObjectCollection("entryentity").get(0).getString("conditioncheckresult"));
        assertEquals("1", report.getString("checkresult"));
    }
}
