package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;

/** J40: "sync vector" on the agent index list (AgentIndexListPlugin) pushes the chosen indexes to the AI knowledge base. */
class AgentIndexVectorSyncTest {

    /** The AI platform's knowledge-data service as far as the sync calls it: it records what it was given. */
    public static class KnowledgeData {
        final List<JSONObject> added = new ArrayList<>();
        final List<JSONObject> deleted = new ArrayList<>();

        public void batchAddKnowledge(String params) {
            added.add(JSON.parseObject(params));
        }

        public String batchDeleteKnowledge(String params) {
            deleted.add(JSON.parseObject(params));
            return "true";
        }
    }

    @AfterEach
    void clearServices() {
        DispatchServiceHelper.clearServices();
    }

    @Test
    void chosenIndexesAndTheirDerivedIndexesGoToTheKnowledgeBase() throws IOException {
        KnowledgeData ai = new KnowledgeData();
        DispatchServiceHelper.registerService("ai", "gai", "GaiSKDataService", ai);
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j40-agent-index-sync.json")));
        assertTrue(view.getRequests().contains("showSuccessNotification 指标信息开始同步。"), view.getRequests().toString());
        assertEquals(1, ai.added.size());
        assertEquals("KB_IDX", ai.added.get(0).getString("schemaNumber"));
        String data = ai.added.get(0).getJSONArray("data").toJSONString();
        assertTrue(data.contains("净资产收益率同比") && data.contains("总资产收益率") && !data.contains("毛利率"), data);
        assertEquals(1, ai.deleted.size());
        assertEquals("B", MemoryStore.get().load("faf_agentindex", 11L).getString("synstatus"));
        assertEquals("A", MemoryStore.get().load("faf_agentindex", 13L).getString("synstatus"));
    }

    @Test
    void aDisabledIndexOrAMissingParameterStopsTheSync() throws IOException {
        KnowledgeData ai = new KnowledgeData();
        DispatchServiceHelper.registerService("ai", "gai", "GaiSKDataService", ai);
        JSONObject run = FormRuns.sample("j40-agent-index-sync.json");
        run.getJSONObject("form").getJSONArray("actions").getJSONObject(0).put("select", List.of(11, 13));
        FormView view = FormRuns.view(FormRuns.run(run));
        assertTrue(view.getRequests().contains("showTipNotification 请选择状态为可用的指标。"), view.getRequests().toString());

        run = FormRuns.sample("j40-agent-index-sync.json");
        run.getJSONObject("rows").remove("faf_agentparams");
        view = FormRuns.view(FormRuns.run(run));
        assertTrue(view.getRequests().contains("showTipNotification 指标向量库预置数据不存在。"), view.getRequests().toString());
        assertTrue(ai.added.isEmpty());
    }
}
