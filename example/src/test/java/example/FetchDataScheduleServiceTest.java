package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.MemoryStore;

/** J11: FAFFetchDataScheduleService.createSyncDataTask fetches one org set and period into the model, tracked as a task. */
class FetchDataScheduleServiceTest {

    @AfterEach
    void forgetMetadata() throws IOException {
        ServiceRuns.forget("j11-gl-balance.json");
        ServiceRuns.forget("j11-bcm-source.json");
    }


    static List<String> rows(String sql) {
        return DB.query(DBRoute.of("fias"), sql, (ResultSetHandler<List<String>>) rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + "/" + rs.getLong(2) + "/" + rs.getString(3) + "/" + rs.getBigDecimal(4).stripTrailingZeros().toPlainString());
            }
            return rows;
        });
    }

    @Test
    void theFetchFillsTheModelAndTheTaskFollowsIt() throws IOException {
        Start.Outcome outcome = Start.run(FormRuns.sample("j11-create-sync-data-task.json").toJSONString());
        ErrorCode result = (ErrorCode) outcome.result;
        assertEquals("success", result.getCode());
        DynamicObject lock = outcome.changed("pa_accperiodlock").get(0);
        assertEquals(702L, lock.get("period"));
        assertEquals("1", lock.get("isopen"));
        assertTrue(outcome.printed.toString().contains("fi/pa DataAdjustDataService.fetchDataPostProcess[[100],[702],2001]"), outcome.printed.toString());

        assertEquals(List.of("100/702/A/90", "100/702/B/52"), rows("select forg, fperiod, fproduct, famount from t_pa_m01_d order by fproduct"));
        assertEquals(List.of("100/702/A/90", "100/702/B/52"), rows("select forg, fperiod, fproduct, famount from t_pa_m01 order by fproduct"));
        DynamicObject task = MemoryStore.get().rows("faf_taskmanagement").values().iterator().next();
        assertEquals(result.getMessage(), task.getString("requestid"));
        assertEquals("3", task.getString("execstatus"));
        assertEquals("100.00%", task.getString("progress"));
        assertEquals(List.of("数据获取-凭证取数", "汇总计算"), task.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("taskname")).toList());
    }

    @Test
    void aLedgerBalanceSourceAsksTheGeneralLedgerForTheBookPeriodAndAccountsInForce() throws IOException {
        String printed = Start.run(FormRuns.sample("j11-gl-balance.json").toJSONString()).printed.toString();
        assertTrue(printed.contains("faccount=6001, fproduct=A, famount=30,") && printed.contains("faccount=6002, fproduct=A, famount=7,"), printed);
        assertFalse(printed.contains("faccount=6003"), printed); // expired before the period ends
        assertEquals(2, printed.split("  t_pa_m01 ").length - 1, printed);
    }

    @Test
    void aConsolidationSourceReadsTheModelsCubeThroughTheConsolidationApp() throws IOException {
        String printed = Start.run(Files.readString(Paths.get("runs/j11-bcm-source.json"))).printed.toString(); // rows stored in file order
        assertTrue(printed.contains("fbcmaccount=3200000032301, famount=30,") && printed.contains("fbcmaccount=3200000032302, famount=7,"), printed);
        assertEquals(2, printed.split("  t_pa_m01 ").length - 1, printed);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aStoredScheduleRowStartsAFetch() throws IOException {
        Map<Object, ErrorCode> result = (Map<Object, ErrorCode>) Start.run(FormRuns.sample("j11-manage-data-view.json").toJSONString()).result;
        assertEquals("success", result.get(1L).getCode());
    }

    @Test
    void noSchemeAClosedPeriodOrAnotherPeriodDimensionIsRefused() throws IOException {
        JSONObject run = FormRuns.sample("j11-create-sync-data-task.json");
        run.getJSONObject("rows").getJSONArray("pa_syncdataschema").getJSONObject(0).put("enable", "0");
        ErrorCode result = (ErrorCode) Start.run(run.toJSONString()).result;
        assertEquals("fail_01", result.getCode());
        assertEquals("请按要求配置取数方案。", result.getMessage());

        run = FormRuns.sample("j11-create-sync-data-task.json");
        run.getJSONObject("rows").put("pa_accperiodlock", List.of(JSONObject.parseObject("{\"id\": 3002, \"analysismodel\": 2001, \"choseorg\": 100, \"period\": 702,"
                + " \"periodtype\": \"bd_period\", \"isopen\": \"0\", \"startdate\": \"2024-02-01\", \"enddate\": \"2024-02-29\"}")));
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertEquals("期间已关闭，不能进行数据获取。", ((ErrorCode) outcome.result).getMessage());
        assertTrue(outcome.changed.isEmpty());

        run = FormRuns.sample("j11-create-sync-data-task.json");
        run.getJSONObject("service").getJSONArray("args").getJSONObject(0).put("periodDimNumber", "date");
        assertEquals("fail_06", ((ErrorCode) Start.run(run.toJSONString()).result).getCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aStoredPeriodScheduleWithoutItsPeriodFetchesNoPeriod() throws IOException {
        for (String periodBase : List.of("bd_period", "pa_analysisperiod")) {
            JSONObject run = FormRuns.sample("j11-manage-data-view.json");
            JSONObject schedule = run.getJSONObject("rows").getJSONArray("faf_fetchschedule").getJSONObject(0);
            schedule.put("timetype", "1");
            schedule.put("periodbasedata", periodBase);
            run.getJSONObject("rows").getJSONArray("bd_period").forEach(p -> ((JSONObject) p).fluentPut("periodtype", 501).put("isadjustperiod", "0"));
            run.getJSONObject("rows").put("pa_analysisperiod", List.of(JSONObject.parseObject("{\"id\": 601, \"enable\": \"1\", \"isadjust\": \"0\"}")));
            Start.Outcome outcome = Start.run(run.toJSONString());
            assertEquals("forbidden", ((Map<Object, ErrorCode>) outcome.result).get(1L).getCode(), periodBase);
            assertTrue(outcome.changed("pa_accperiodlock").isEmpty(), periodBase);
        }
    }
}
