package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;

/** J28: AnalysisModelService.querySummaryData gives another app the model's summary rows for an index and dimension filters. */
class AnalysisModelServiceTest {

    @AfterEach
    void forgetMetadata() throws IOException {
        ServiceRuns.forget("j28-query-summary-data.json");
    }


    static JSONObject query(String param) throws IOException {
        JSONObject run = FormRuns.sample("j28-query-summary-data.json");
        run.getJSONObject("service").put("args", List.of(param));
        return JSON.parseObject((String) Start.run(run.toJSONString()).result);
    }

    @Test
    void summaryRowsOfTheFilteredMembersAreCachedForTheCaller() throws IOException {
        JSONObject result = query("{\"fasIndexId\": 13001, \"modelId\": 2001, \"dimFilters\": {\"period\": [701]}}");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(1, result.getIntValue("total"));
        assertEquals(List.of("org.name", "period.name", "amount"),
                result.getJSONArray("columns").stream().map(c -> ((JSONObject) c).getString("number")).toList());
        List<Row> rows = Algo.getCacheDataSet(result.getString("dataCacheId")).getList(0, 10);
        assertEquals("[总部, 2024年1期, -5]", rows.get(0).toString());

        result = query("{\"fasIndexId\": 13001, \"modelId\": 2001, \"excludeDimNums\": \"org\"}");
        assertEquals(2, result.getIntValue("total"));
        assertEquals(List.of("[2024年1期, -5]", "[2024年2期, 8]"),
                Algo.getCacheDataSet(result.getString("dataCacheId")).getList(0, 10).stream().map(Row::toString).toList());
    }

    @Test
    void badParametersAreRefusedInTheResult() throws IOException {
        JSONObject result = query("{\"fasIndexId\": 13001}");
        assertFalse(result.getBooleanValue("success"));
        assertEquals("分析模型ID不能为空。", result.getString("message"));
        assertEquals("维度编号account不存在。", query("{\"fasIndexId\": 13001, \"modelId\": 2001, \"dimFilters\": {\"account\": [1]}}").getString("message"));
        assertEquals("top参数错误。", query("{\"fasIndexId\": 13001, \"modelId\": 2001, \"top\": 100001}").getString("message"));
    }
}
