package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.GaiKnowledgeBase;
import kd.bos.form.FormView;
import kd.bos.orm.MemoryStore;

/** J40: "sync vector" on the agent index list (AgentIndexListPlugin) pushes the chosen indexes to the AI knowledge base. */
class AgentIndexVectorSyncTest {

    @Test
    void chosenIndexesAndTheirDerivedIndexesGoToTheKnowledgeBase() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j40-agent-index-sync.json")));
        assertTrue(view.getRequests().contains("showSuccessNotification 指标信息开始同步。"), view.getRequests().toString());
        String schema = MemoryStore.get().load("faf_agentparams", 81L).getString("indexvectornumber");
        String knowledge = GaiKnowledgeBase.knowledge(schema).toString();
        assertTrue(knowledge.contains("净资产收益率同比") && knowledge.contains("总资产收益率") && !knowledge.contains("毛利率"), knowledge);
        assertEquals("B", MemoryStore.get().load("faf_agentindex", 11L).getString("synstatus"));
        assertEquals("A", MemoryStore.get().load("faf_agentindex", 13L).getString("synstatus"));
    }

    @Test
    void aDisabledIndexOrAMissingParameterStopsTheSync() throws IOException {
        JSONObject run = FormRuns.sample("j40-agent-index-sync.json");
        run.getJSONObject("form").getJSONArray("actions").getJSONObject(0).put("select", List.of(11, 13));
        FormView view = FormRuns.view(FormRuns.run(run));
        assertTrue(view.getRequests().contains("showTipNotification 请选择状态为可用的指标。"), view.getRequests().toString());

        run = FormRuns.sample("j40-agent-index-sync.json");
        run.getJSONObject("rows").remove("faf_agentparams");
        view = FormRuns.view(FormRuns.run(run));
        assertTrue(view.getRequests().contains("showTipNotification 指标向量库预置数据不存在。"), view.getRequests().toString());
    }
}
