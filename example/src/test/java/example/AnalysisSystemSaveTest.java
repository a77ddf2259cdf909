package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** J1: save of pa_anasystemsetting with FAFAnalysisSystemSaveOp, run from the sample run file. */
class AnalysisSystemSaveTest {

    static JSONObject sample() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("runs/j1-save-system.json")), StandardCharsets.UTF_8));
    }

    static JSONArray data(JSONObject run) {
        return run.getJSONObject("operation").getJSONArray("data");
    }

    static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void newSystemSavesWithPresetDimensionsAndMeasures() throws IOException {
        Start.Outcome outcome = Start.run(sample().toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess());
        assertEquals(List.of("A01"), numbers(outcome.changed("pa_anasystemsetting")));
        assertEquals(List.of("org", "period", "account"), numbers(outcome.changed("pa_dimension")));
        List<DynamicObject> measures = outcome.changed("pa_measure");
        assertEquals(List.of("current_period", "beginning_balance", "ending_balance", "quarter_to_date", "year_to_date"), numbers(measures));
        Object currentPeriod = measures.get(0).getPkValue();
        assertEquals(currentPeriod, measures.get(4).get("measure"));
        assertEquals(outcome.changed("pa_dimension").get(1).getPkValue(), measures.get(4).get("dimension"));
        assertEquals("名称", outcome.changed("pa_dimension").get(0).getDynamicObjectCollection("dimensionentryentity").get(0).getString("fieldname"));
    }

    @Test
    void numberRulesDependOnTemplateOption() throws IOException {
        JSONObject run = sample();
        data(run).getJSONObject(0).put("number", "1abc");
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("编号必须由字母、下划线或数字组成"));
        assertTrue(outcome.changed.isEmpty());

        run = sample();
        data(run).getJSONObject(0).put("number", "A23456789012345678");
        assertTrue(((OperationResult) Start.run(run.toJSONString()).result).isSuccess());
        run.getJSONObject("operation").getJSONObject("option").put("bytemplate", "true");
        outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("按模板新增体系"));
    }

    @Test
    void twoSystemsInOneSaveAreRefused() throws IOException {
        JSONObject run = sample();
        data(run).add(JSON.parseObject("{\"number\": \"A02\", \"name\": \"second\"}"));
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertEquals("分析体系不支持批量保存。", ((OperationResult) outcome.result).getMessage());
        assertTrue(outcome.changed.isEmpty());
    }

    @Test
    void byTemplateBuildsTheDefaultFramework() throws IOException {
        JSONObject run = sample();
        run.getJSONObject("operation").getJSONObject("option").put("bytemplate", "true");
        Start.Outcome outcome = Start.run(run.toJSONString());
        OperationResult result = (OperationResult) outcome.result;
        assertTrue(result.isSuccess());
        assertEquals("true", result.getInteractionContext().getCustShowParameter().get("createTabelFlag"));
        assertEquals(14, outcome.changed("pa_dimension").size());
        assertEquals(5, outcome.changed("pa_measure").size());
        DynamicObject model = outcome.changed("pa_analysismodel").get(0);
        assertEquals(501L, model.get("periodtype"));
        assertEquals(14, model.getDynamicObjectCollection("dimension_entry").size());
        assertEquals(List.of("data_acquisition_voucher", "data_acquisition_bizvoucher"), numbers(outcome.changed("pa_syncdataschema")));
        assertTrue(outcome.changed("pa_syncdataschema").stream().allMatch(s -> model.getPkValue().equals(s.get("analysismodel"))));
    }

    @Test
    void byTemplateRefusesAnExistingNumberAndRollsBack() throws IOException {
        JSONObject run = sample();
        run.getJSONObject("rows").put("pa_anasystemsetting", JSON.parseArray("[{\"id\": 900, \"number\": \"A01\", \"name\": \"old\"}]"));
        run.getJSONObject("operation").getJSONObject("option").put("bytemplate", "true");
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(((OperationResult) outcome.result).getMessage().contains("A01"));
        assertTrue(outcome.changed.isEmpty());
    }
}
