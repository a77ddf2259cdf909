package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.asynctask.model.ModelUpgradeProcessTask;

/**
 * J8: the model upgrade task (ModelUpgradeProcessTask) moves an old-version model's detail rows from its summary table
 * into the detail table, logs the outcome in the upgrade record and marks the model as new version.
 */
class ModelUpgradeTaskTest {

    /** The model's tables (created through the table-config dialog), then the task on the models given. */
    static Start.Outcome upgrade(long model) throws IOException {
        DB.clear();
        JSONObject run = AnalysisModelTablesTest.sample("j8-model-upgrade.json");
        run.getJSONObject("task").getJSONObject("params").put("ana_model_ids", List.of(model));
        return Start.run(run.toJSONString());
    }

    static DynamicObject record() {
        return MemoryStore.get().load("faf_modelupgraderecord", 6001L).getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void detailRowsMoveToTheDetailTableAndTheRecordSaysSuccess() throws IOException {
        upgrade(2001L);
        List<DynamicObject> details = MemoryStore.get().query("pa_dynm01_d", new QFilter[0]);
        assertEquals(2, details.size());
        assertTrue(details.stream().allMatch(d -> Long.valueOf(51L).equals(d.get("summaryid"))), details.toString());
        DynamicObject record = record();
        assertEquals("2", record.getString("upgradestatus"), String.valueOf(record.getString("errormessage")));
        assertEquals(2, record.getInt("upgradecountinpurpose"));
        assertEquals(2, record.getInt("upgradecountinfact"));
        assertEquals(77L, record.getLong("taskid"));
        assertEquals("1", DB.query(DBRoute.of("fias"), "select fversion from t_pa_analysismodel where fid = 2001",
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void aDetailRowOfNoSummaryMovesToo() throws IOException {
        DB.clear();
        JSONObject run = AnalysisModelTablesTest.sample("j8-model-upgrade.json");
        run.getJSONObject("rows").getJSONArray("pa_dynm01").add(JSONObject.parseObject("{\"id\": 54, \"collectstatus\": 0}"));
        Start.run(run.toJSONString());
        assertEquals(3, MemoryStore.get().query("pa_dynm01_d", new QFilter[0]).size());
        assertEquals("2", record().getString("upgradestatus"), String.valueOf(record().getString("errormessage")));
    }

    @Test
    void aSystemWithoutThatModelIsRefused() throws IOException {
        String printed = upgrade(2999L).printed.toString();
        assertTrue(printed.contains("ModelUpgradeProcessTask: failed: ") && printed.contains("升级的分析体系或模型不存在"), printed);
        assertEquals("0", record().getString("upgradestatus"));
    }
}
