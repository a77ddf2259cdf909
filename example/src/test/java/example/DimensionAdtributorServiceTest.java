package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** J44: DimensionAdtributorService.analysisAgentIndexGroup ranks the members that explain an index's change on the prior period. */
class DimensionAdtributorServiceTest {

    @AfterEach
    void forgetMetadata() throws IOException {
        ServiceRuns.forget("j44-attribution-analysis.json");
    }


    static JSONObject param() throws IOException {
        return JSON.parseObject(FormRuns.sample("j44-attribution-analysis.json").getJSONObject("service").getJSONArray("args").getString(0));
    }

    static JSONObject analyse(JSONObject param) throws IOException {
        JSONObject run = FormRuns.sample("j44-attribution-analysis.json");
        run.getJSONObject("service").put("args", List.of(param.toJSONString()));
        return JSON.parseObject((String) Start.run(run.toJSONString()).result);
    }

    @Test
    void theMemberWithTheLargestChangeExplainsMost() throws IOException {
        JSONObject output = analyse(param());
        assertTrue(output.getBooleanValue("success"));
        JSONObject result = output.getJSONArray("results").getJSONObject(0);
        assertEquals("0", result.getString("adtriResultCode"));
        JSONArray values = result.getJSONArray("dimValueResults");
        assertEquals(List.of("A", "B"), values.stream().map(v -> ((JSONObject) v).getString("dimValue")).toList());
        assertEquals(40.0, values.getJSONObject(0).getDoubleValue("dimValueIndexDiff"));
        assertEquals(2.0, values.getJSONObject(1).getDoubleValue("dimValueIndexDiff"));
        assertEquals(40.0 / 42, values.getJSONObject(0).getDoubleValue("dimValueInfluence"), 1e-6);
        assertEquals("产品", result.getJSONArray("dimResults").getJSONObject(0).getString("dimName"));
        assertEquals("2024年2期", result.getJSONObject("groupResult").getJSONArray("dimGroups").getJSONObject(1).getString("dimValueName"));

        JSONObject param = param();
        param.getJSONArray("paramGroups").getJSONObject(0).put("periodIds", List.of(701));
        result = analyse(param).getJSONArray("results").getJSONObject(0);
        assertEquals("缺少指标对比期数据，无法完成维度归因分析。", result.getString("adtriResultMsg"));
    }

    @Test
    void badParametersComeBackAsTheErrorMessage() throws IOException {
        JSONObject param = param();
        param.put("dimTopN", 0);
        JSONObject output = analyse(param);
        assertFalse(output.getBooleanValue("success"));
        assertEquals("归因分析参数错误，请检查。", output.getString("errorMsg"));

        param = param();
        param.getJSONArray("paramGroups").getJSONObject(0).put("agentIndexId", 99);
        assertEquals("归因分析指标不存在。", analyse(param).getString("errorMsg"));

        param = param();
        param.getJSONArray("paramGroups").getJSONObject(0).put("analysisDimIds", List.of(802));
        assertEquals("指定分析维度不能包含“组织”或“期间”维度。", analyse(param).getString("errorMsg"));
    }
}
