package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/** J41: analysis scenes (faf_agent_anascene) with AgentAnalysisSceneFormPlugin and AgentAnalysisSceneListPlugin. */
class AgentAnalysisSceneTest {

    static List<String> weights(IDataModel model) {
        return model.getEntryEntity("indexentry").stream()
                .map(r -> r.getBigDecimal("evaluateweight").toPlainString()).collect(Collectors.toList());
    }

    @Test
    void splitWeightsEvenlyWithTheTailOnTheFirstRow() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j41-scene-split-weights.json"));
        IDataModel model = FormRuns.view(outcome).getModel();
        assertEquals(List.of("0.3334", "0.3333", "0.3333"), weights(model));
        assertEquals(21L, ((DynamicObject) model.getValue("parent")).getPkValue());
        assertTrue(outcome.printed.toString().contains("f7 offers [21]"));
    }

    @Test
    void aNegativeTailGoesToTheLastRow() throws IOException {
        JSONObject run = FormRuns.sample("j41-scene-split-weights.json");
        run.getJSONObject("form").getJSONObject("data").put("indexentry", JSON.parseArray(
                "[{\"agentindex\": {\"id\": 11}}, {}, {}, {}, {}, {}]"));
        IDataModel model = FormRuns.view(FormRuns.run(run)).getModel();
        assertEquals(List.of("0.1667", "0.1667", "0.1667", "0.1667", "0.1667", "0.1665"), weights(model));
        assertEquals(0, BigDecimal.ONE.compareTo(model.getEntryEntity("indexentry").stream()
                .map(r -> r.getBigDecimal("evaluateweight")).reduce(BigDecimal.ZERO, BigDecimal::add)));
    }

    @Test
    void turningIntoAParentAsksBeforeClearingTheIndexes() throws IOException {
        JSONObject run = FormRuns.sample("j41-scene-split-weights.json");
        run.getJSONObject("form").put("actions", JSON.parseArray(
                "[{\"set\": \"isparent\", \"value\": true}, {\"confirm\": \"No\"}]"));
        Start.Outcome outcome = FormRuns.run(run);
        IDataModel model = FormRuns.view(outcome).getModel();
        assertTrue(outcome.printed.toString().contains("showConfirm 开启父级分析场景开关，会清空已维护的指标信息"));
        assertEquals(Boolean.FALSE, model.getValue("isparent"));
        assertEquals(3, model.getEntryRowCount("indexentry"));

        run.getJSONObject("form").put("actions", JSON.parseArray(
                "[{\"set\": \"isparent\", \"value\": true}, {\"confirm\": \"Yes\"}]"));
        model = FormRuns.view(FormRuns.run(run)).getModel();
        assertEquals(Boolean.TRUE, model.getValue("isparent"));
        assertEquals(Boolean.TRUE, model.getValue("indexevaluate"));
        assertEquals(0, model.getEntryRowCount("indexentry"));
    }

    @Test
    void theTreeListRefusesAThirdLevel() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j41-scene-tree-third-level.json"));
        String printed = outcome.printed.toString();
        String underParent = printed.substring(printed.indexOf("focus tree node 21"), printed.indexOf("focus tree node 22"));
        String underChild = printed.substring(printed.indexOf("focus tree node 22"));
        assertTrue(underParent.contains("invokeOperation new"));
        assertFalse(underParent.contains("showErrorNotification"));
        assertTrue(underChild.contains("showErrorNotification 分析场景最多有两级，当前子级不允许创建下级。"));
        assertTrue(underChild.contains("item click cancelled"));
        assertFalse(underChild.contains("invokeOperation new"));
    }
}
