package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.asynctask.model.ModelUpgradeProcessTask;

/**
 * J8: the model upgrade task (ModelUpgradeProcessTask) moves an old-version model's detail rows from its summary table
 * into the detail table, logs the outcome in the upgrade record and marks the model as new version.
 */
class ModelUpgradeTaskTest {

    /** The model's tables (created through the table-config dialog), its detail rows, and the platform's model table. */
    static void setUp(int detailRows) throws IOException {
        DB.clear();
        JSONObject run = AnalysisModelTablesTest.sample("j8-model-upgrade.json");
        Start.run(run.toJSONString());
        DynamicObject summed = MemoryStore.newRow("pa_dynm01");
        summed.set("collectstatus", 1L);
        MemoryStore.get().save("pa_dynm01", summed);
        for (int i = 0; i < detailRows; i++) {
            DynamicObject row = MemoryStore.newRow("pa_dynm01");
            row.set("collectstatus", 0L);
            MemoryStore.get().save("pa_dynm01", row);
            DynamicObject mapping = MemoryStore.newRow("pa_detailsummarymapping");
            mapping.set("summaryid", summed.getPkValue());
            mapping.set("detailid", row.getPkValue());
            mapping.set("createtimestamp", 1700000000000L + i);
            MemoryStore.get().save("pa_detailsummarymapping", mapping);
        }
        DB.execute(DBRoute.of("fias"), "create table if not exists t_pa_analysismodel (fid bigint, fversion varchar(10))");
        DB.execute(DBRoute.of("fias"), "delete from t_pa_analysismodel");
        DB.execute(DBRoute.of("fias"), "insert into t_pa_analysismodel values (2001, '0')");
    }

    static void upgrade(List<Long> models) {
        Map<String, Object> params = new HashMap<>();
        params.put(ModelUpgradeProcessTask.ANA_SYSTEM_ID, 1001L);
        params.put(ModelUpgradeProcessTask.ANA_MODEL_IDS, models);
        params.put(ModelUpgradeProcessTask.TASK_ID, "77");
        new ModelUpgradeProcessTask().execute(RequestContext.get(), params);
    }

    static DynamicObject record() {
        return MemoryStore.get().load("faf_modelupgraderecord", 6001L).getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void detailRowsMoveToTheDetailTableAndTheRecordSaysSuccess() throws IOException {
        setUp(2);
        upgrade(List.of(2001L));
        List<DynamicObject> details = MemoryStore.get().query("pa_dynm01_d", new QFilter[0]);
        assertEquals(2, details.size());
        Object summaryId = MemoryStore.get().query("pa_dynm01", new QFilter[]{new QFilter("collectstatus", "=", 1L)}).get(0).getPkValue();
        assertTrue(details.stream().allMatch(d -> summaryId.equals(d.get("summaryid"))), details.toString());
        DynamicObject record = record();
        assertEquals("2", record.getString("upgradestatus"), String.valueOf(record.getString("errormessage")));
        assertEquals(2, record.getInt("upgradecountinpurpose"));
        assertEquals(2, record.getInt("upgradecountinfact"));
        assertEquals(77L, record.getLong("taskid"));
        assertEquals("1", DB.query(DBRoute.of("fias"), "select fversion from t_pa_analysismodel where fid = 2001",
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void aSystemWithoutThatModelIsRefused() throws IOException {
        setUp(1);
        KDBizException e = assertThrows(KDBizException.class, () -> upgrade(List.of(2999L)));
        assertTrue(e.getMessage().contains("升级的分析体系或模型不存在"), e.getMessage());
        assertEquals("0", record().getString("upgradestatus"));
    }
}
