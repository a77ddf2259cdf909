package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/** J33: FAFIndexCalculateService lists an index's groupable dimensions and calculates it on the model's summary rows. */
class IndexCalculateServiceTest {

    @AfterEach
    void forgetMetadata() throws IOException {
        ServiceRuns.forget("j33-index-calculate.json");
    }


    static Start.Outcome call(String method, String args) throws IOException {
        JSONObject run = FormRuns.sample("j33-index-calculate.json");
        run.put("service", JSON.parseObject("{\"name\": \"FAFIndexCalculateService\", \"method\": \"" + method + "\", \"args\": " + args + "}"));
        return Start.run(run.toJSONString());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> result(Start.Outcome outcome) {
        return (Map<String, Object>) outcome.result;
    }

    /** The calculated rows, as the service's getCalculateResult reads them from the cache. */
    static List<String> rows(Map<String, Object> result) {
        return Algo.getCacheDataSet((String) result.get("cacheId")).getList(0, 10).stream().map(Row::toString).toList();
    }

    @Test
    void groupableDimensionsAreTheModelsWithItsOrgAndPeriod() throws IOException {
        // the composite index I03 = I01 - I02: the dimensions common to the models of its indexes
        Map<String, Object> result = result(call("querySelectableGroupDimensions", "[13003, 100]"));
        assertEquals("success", result.get("code"));
        assertEquals(List.of("org", "period"), ((List<DynamicObject>) result.get("alldimenisons")).stream().map(d -> d.getString("number")).toList());
        assertEquals(801L, ((DynamicObject) result.get("necessityOrg")).getPkValue());
        assertEquals(802L, ((DynamicObject) result.get("necessityPeriod")).getPkValue());

        String refused = call("querySelectableGroupDimensions", "[13001, 200]").printed.toString();
        assertTrue(refused.contains("querySelectableGroupDimensions: message: 没有该指标的访问权限，请联系管理员。"), refused);
    }

    @Test
    void comparisonCalculationSumsTheMeasureByTheGivenDimensions() throws IOException {
        Map<String, Object> result = result(call("commitComparisonCalculate", "[13001, 100, {\"802\": {\"$array\": [701, 702]}}, {}]"));
        assertEquals("success", result.get("code"));
        assertEquals(List.of("[701, -5, -5]", "[702, 8, 8]"), rows(result));

        result = result(call("commitComparisonCalculate", "[13001, 100, {}, {}]"));
        assertEquals(List.of("[3, 3]"), rows(result));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theCalculatedRowsArePagedFromTheCache() throws IOException {
        Start.Outcome outcome = Start.run(FormRuns.sample("j33-index-calculate.json").toJSONString());
        assertEquals(List.of("[702, 8, 8]"), ((List<Row>) outcome.result).stream().map(Row::toString).toList());
        assertTrue(outcome.printed.toString().contains("getCalculateResult: [{\"period\":702,\"_c00_\":8,\"_index_I01\":8}]"), outcome.printed.toString());
    }
}
