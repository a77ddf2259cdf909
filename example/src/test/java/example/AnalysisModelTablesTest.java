package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;

/**
 * J7: an analysis model's data tables: created through the table-config dialog (FAFTableconfigFormPlugin), refused a
 * second time, and dropped by the drop-table task (FAFAnalysisModelOperationPlugin -> AnalysisModelDroptableTask),
 * which also removes the model's period locks; the model list asks before deleting.
 */
class AnalysisModelTablesTest {

    /** The run file with its rows in file order (a model's references need the rows listed before it). */
    static JSONObject sample(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("runs/" + name)), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    static long locks(long modelId) {
        return DB.query(DBRoute.of("fias"), "select count(*) from t_pa_accperiodlock where fanalysismodelid = ?",
                new Object[]{modelId}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void tablesAreCreatedOnceAndDroppedByTheTask() throws IOException {
        DB.clear();
        JSONObject run = sample("j7-model-tables.json");
        JSONObject thenForm = (JSONObject) run.remove("thenForm");
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertTrue(outcome.printed.toString().contains("returnDataToParent success"), outcome.printed.toString());
        assertEquals("pa_dynm01", MemoryStore.get().load("pa_analysismodel", 2001L).getString("tablenumberview"));
        assertTrue(MetadataDao.checkNumber("pa_dynm01") && MetadataDao.checkNumber("pa_dynm01_d"));

        FormRun.run(thenForm, outcome);
        FormView view = (FormView) outcome.result;
        List<String> requests = view.getRequests();
        assertTrue(requests.contains("showTipNotification 数据表已创建。"), requests.toString());
        assertTrue(requests.contains("showSuccessNotification 删除数据表成功。"), requests.toString());
        assertFalse(MetadataDao.checkNumber("pa_dynm01") || MetadataDao.checkNumber("pa_dynm01_d"));
        assertEquals("", MemoryStore.get().load("pa_analysismodel", 2001L).getString("tablenumberview"));
        assertEquals("", view.getModel().getValue("tablenumberview"));
        assertEquals(0L, locks(2001L));
        assertEquals(1L, locks(2002L));
    }

    @Test
    void theListAsksBeforeDeletingOneModel() throws IOException {
        JSONObject run = sample("j7-model-list.json");
        FormView view = FormRuns.view(FormRuns.run(run));
        List<String> requests = view.getRequests();
        assertTrue(requests.contains("showTipNotification 请选择单条数据进行操作。"), requests.toString());
        assertTrue(requests.stream().anyMatch(r -> r.contains("删除选中的1条记录后将无法恢复，确定要删除该记录吗？")), requests.toString());
        assertTrue(MemoryStore.get().load("pa_analysismodel", 2001L) != null);
    }
}
