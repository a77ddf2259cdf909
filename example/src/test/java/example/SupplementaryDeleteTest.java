package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;

/**
 * J14: delete of supplementary rows of a model's detail table (pa_dyn001_d) with FAFImportDataDeleteOp, which adds
 * FAFImportDataDeleteValidator. The run file makes the model's summary and detail tables ("sql") and declares them and
 * the dimensions and measures as base data ("entities"), the model designer's part; the start then puts the rows, opens
 * the model's detail list with its list plug-in (FAFDynamicBuildMetaListPlugin), selects rows and clicks delete.
 */
class SupplementaryDeleteTest {

    static final long SUMMARY = 701L;
    static final long D1 = 711L;
    static final long D2 = 712L;
    static final long D3 = 713L;

    @BeforeEach
    void noLocks() {
        DLock.forceUnlock(new ArrayList<>(DLock.getAllLockInfo().keySet()).toArray(new String[0]));
    }

    @AfterEach
    void dropModelTables() {
        DB.execute(DBRoute.of("fias"), "drop table if exists t_pa_dyn001");
        DB.execute(DBRoute.of("fias"), "drop table if exists t_pa_dyn001_d");
        for (String entity : new String[] {"pa_dyn001", "pa_dyn001_d", "pa_dimension", "pa_measure"}) {
            EntityMetadataCache.removeDataEntityType(entity);
        }
    }

    /** The sample delete run with the rows given selected in the list. */
    static JSONObject run(long... rows) {
        JSONObject run;
        try {
            run = FormRuns.sample("j14-supplementary-delete.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        run.getJSONObject("form").getJSONArray("actions").getJSONObject(0).put("select", JSONArray.toJSON(rows));
        return run;
    }

    static BigDecimal summaryAmount() {
        return DB.query(DBRoute.of("fias"), "select famount from t_pa_dyn001 where fid = ?", new Object[] {SUMMARY},
                rs -> rs.next() ? rs.getBigDecimal(1) : null);
    }

    static int detailRows() {
        return DB.query(DBRoute.of("fias"), "select count(*) from t_pa_dyn001_d", rs -> rs.next() ? rs.getInt(1) : -1);
    }

    static void refused(JSONObject run, String message) {
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertTrue(outcome.printed.toString().contains(message), outcome.printed.toString());
        assertEquals(3, detailRows());
        assertEquals(0, new BigDecimal("50").compareTo(summaryAmount()));
    }

    @Test
    void aGoodDeleteTakesTheRowsAmountOffTheSummary() {
        Start.run(run(D1).toJSONString());
        assertEquals(2, detailRows());
        assertEquals(0, new BigDecimal("20").compareTo(summaryAmount()));
        assertTrue(DLock.getAllLockInfo().isEmpty());
    }

    @Test
    void closedPeriodsAndRowsOfTwoPeriodsAreRefused() {
        JSONObject run = run(D1);
        run.getJSONObject("rows").put("pa_accperiodlock",
                JSON.parseArray("[{\"analysismodel\": 41, \"choseorg\": 100, \"period\": 201, \"isopen\": false}]"));
        refused(run, "当前期间处于关闭状态，请到“期间管理”打开期间。");

        run = run(D1, D2);
        run.getJSONObject("rows").put("pa_accperiodlock",
                JSON.parseArray("[{\"analysismodel\": 41, \"choseorg\": 100, \"period\": 201, \"isopen\": false}]"));
        refused(run, "当前所选数据包含处于关闭状态的期间，请到“期间管理”打开相应的期间。");

        refused(run(D1, D3), "不可以同时删除多个期间的补录数据。");
    }

    @Test
    void theListRefusesAUserWithoutTheOperationsPermission() {
        JSONObject run = run(D1);
        run.getJSONObject("rows").getJSONArray("perm_userperm").remove(1);
        refused(run, "您没有“数据补录”的“删除”权限，请联系管理员。");

        run = run(D1);
        run.getJSONObject("rows").getJSONArray("perm_userperm").remove(0);
        run.getJSONObject("form").put("actions", JSON.parseArray("[{\"itemClick\": \"exportdata\", \"operation\": \"exportlist\"}]"));
        assertTrue(Start.run(run.toJSONString()).printed.toString().contains("您没有“数据补录”的“查询”权限，请联系管理员。"));
    }

    @Test
    void rowsUsedByAnAdjustmentOrAlreadyProcessedAreRefused() {
        JSONObject run = run(D1);
        run.getJSONObject("rows").put("pa_dataadjust", JSON.parseArray("[{\"id\": 801, \"analysismodel\": 41, \"period\": 201,"
                + " \"billno\": \"TZ001\", \"modifytime\": \"2024-01-10 09:00:00\", \"adjustjson_tag\": \"[{\\\"data\\\": [[\\\"x\\\", \\\"701\\\"]]}]\"}]"));
        refused(run, "第1行数据已被使用，如需删除，请先在数据调整单“TZ001”中删除该数据。");

        // every selected row of the used summary is checked, past an empty cell of the adjustment's data
        run = run(D1, D2);
        run.getJSONObject("rows").put("pa_dataadjust", JSON.parseArray("[{\"id\": 801, \"analysismodel\": 41, \"period\": 201,"
                + " \"billno\": \"TZ001\", \"modifytime\": \"2024-01-10 09:00:00\","
                + " \"adjustjson_tag\": \"[{\\\"data\\\": [[\\\"x\\\", null], [\\\"x\\\", \\\"701\\\"]]}]\"}]"));
        refused(run, "第2行数据已被使用，请先在数据调整单“TZ001”中删除该数据。");

        run = run(D1);
        run.getJSONObject("rows").getJSONArray("pa_dyn001_d").add(JSON.parseObject("{\"id\": 714, \"createtime\": \"2024-01-07 10:00:00\","
                + " \"summaryid\": 701, \"datastatus\": -1, \"org\": 100, \"period\": 201, \"account\": 301, \"amount\": 0}"));
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertTrue(outcome.printed.toString().contains("第1行数据已被处理过，不允许删除，请重新选择。"), outcome.printed.toString());
        assertEquals(4, detailRows());
    }

    @Test
    void aModelBusyWithAnotherJobRefusesTheDelete() {
        DLock busy = DLock.create("fi/pa/m/41_100_201", "数据获取");
        assertTrue(busy.tryLock(0));
        try {
            refused(run(D1), "分析模型正在数据获取，请稍后重试。");
        } finally {
            busy.unlock();
        }
    }
}
