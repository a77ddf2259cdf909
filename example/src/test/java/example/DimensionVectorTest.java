package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.GaiKnowledgeBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** J43: dimension vector configs (list), their sync log (list) and a log's per-record detail (form). */
class DimensionVectorTest {

    @Test
    void configListGuardsTheSyncShowsTheLogAndLogsDeletes() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j43-dim-vector-config.json"));
        FormView view = FormRuns.view(outcome);
        List<String> requests = view.getRequests();
        assertTrue(requests.contains("showTipNotification 只能选择单行操作。"), requests.toString());
        assertTrue(requests.contains("showTipNotification 维度配置同步中，请稍后再试。"), requests.toString());
        ListShowParameter log = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("faf_dim_vector_synlog", log.getBillFormId());
        assertEquals(List.of(951L), MemoryStore.get().query("faf_dim_vector_synlog", log.getListFilterParameter().toArray()).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        List<DynamicObject> deleteLogs = MemoryStore.get().query("faf_dim_vector_synlog",
                new QFilter[]{new QFilter("dimensionid", "=", "902")});
        assertEquals(1, deleteLogs.size());
        assertEquals("B", deleteLogs.get(0).getString("synstatus"));
        assertEquals("78", deleteLogs.get(0).getString("vector"));
        assertNull(MemoryStore.get().load("faf_dim_vector_config", 902L));
    }

    @Test
    void aSyncPutsTheEnabledMembersInTheKnowledgeBase() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j43-dim-vector-sync.json")));
        assertTrue(view.getRequests().contains("showSuccessNotification 维度信息开始同步。"), view.getRequests().toString());
        String schema = MemoryStore.get().load("faf_dim_vector_config", 901L).getString("schemanumber");
        assertEquals("[甲公司, 乙公司]", GaiKnowledgeBase.knowledge(schema).values().stream().map(r -> r.get("fieldKey0")).toList().toString());
        assertEquals("B", MemoryStore.get().load("faf_dim_vector_config", 901L).getString("synstatus"));
    }

    @Test
    void theLogOpensItsDetailWithEachRecordAndItsOutcome() throws IOException {
        FormView list = FormRuns.view(FormRuns.run(FormRuns.sample("j43-synlog-detail.json")));
        FormShowParameter detail = list.getShownForms().get(0);
        assertEquals("faf_dimsynlogdetail", detail.getFormId());
        assertEquals(951L, (Long) detail.getCustomParam("dimlogid"));

        JSONObject run = FormRuns.sample("j43-synlog-detail-form.json");
        run.getJSONObject("form").getJSONObject("customParams").put("dimlogid", 951L);
        FormView form = FormRuns.view(FormRuns.run(run));
        List<String> rows = form.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("synnumber") + " " + r.getString("synname") + " " + r.getString("synstatus"))
                .collect(Collectors.toList());
        assertEquals(List.of("C01 甲公司 1", "C02 乙公司 1", "C03 丙公司 0"), rows);
    }

    @Test
    void theConfigFormNamesItsSourceAndTakesOnlyOne() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j43-dim-vector-config-form.json"));
        assertTrue(outcome.printed.toString().contains("showTipNotification 维度来源只能选1个。"), outcome.printed.toString());
        assertEquals(" ", FormRuns.view(outcome).getModel().getValue("fieldnumber"));

        JSONObject run = FormRuns.sample("j43-dim-vector-config-form.json");
        run.getJSONObject("form").getJSONArray("actions").subList(1, 3).clear();
        IDataModel model = FormRuns.view(FormRuns.run(run)).getModel();
        assertEquals("bd_customer,bd_supplier", model.getValue("fieldnumber"));
        assertEquals("客户,供应商", model.getValue("fieldproperty"));
    }

    @Test
    void aSyncTheKnowledgeBaseRefusesIsReported() throws IOException {
        JSONObject run = FormRuns.sample("j43-dim-vector-sync.json");
        run.getJSONObject("rows").getJSONArray("faf_dim_vector_config").getJSONObject(0).put("schemanumber", "gone");
        List<String> requests = FormRuns.view(FormRuns.run(run)).getRequests();
        assertTrue(requests.contains("showMessage 同步向量库失败。"), requests.toString());
    }
}
