package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.operate.result.OperationResult;

/** J4: save of pa_dimension with FAFDimensionSaveValidator registered on it, run from the sample run file. */
class DimensionSaveTest {

    static JSONObject sample() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("runs/j4-save-dimension.json")), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    static JSONObject dimension(JSONObject run) {
        return run.getJSONObject("operation").getJSONArray("data").getJSONObject(0);
    }

    static Start.Outcome refused(JSONObject run, String message) {
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertTrue(outcome.printed.toString().contains(message), outcome.printed.toString());
        assertTrue(outcome.changed.isEmpty());
        return outcome;
    }

    /** The stored dimension 21 with two display fields, used by a model. */
    static JSONObject referenced() throws IOException {
        JSONObject run = sample();
        JSONObject stored = JSON.parseObject("{\"id\": 21, \"number\": \"customer\", \"name\": \"客户\", \"system\": {\"id\": 1},"
                + " \"dimensiontype\": \"1\", \"dimensionsource\": {\"id\": \"pa_product\"}, \"dimensionentryentity\": ["
                + "{\"fieldnumber\": \"number\", \"fieldname\": \"编码\"}, {\"fieldnumber\": \"name\", \"fieldname\": \"名称\"}]}");
        run.getJSONObject("rows").put("pa_dimension", JSON.parseArray("[" + stored.toJSONString() + "]"));
        run.getJSONObject("rows").put("pa_analysismodel",
                JSON.parseArray("[{\"id\": 41, \"number\": \"M1\", \"dimension_entry\": [{\"dimension\": {\"id\": 21}}]}]"));
        run.getJSONObject("operation").getJSONArray("data").set(0, stored);
        return run;
    }

    @Test
    void aGoodDimensionSavesAndANumberOfAMeasureIsRefused() throws IOException {
        Start.Outcome outcome = Start.run(sample().toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertEquals("product", outcome.changed("pa_dimension").get(0).getString("number"));

        JSONObject run = sample();
        dimension(run).put("number", "amount");
        refused(run, "“编号”已存在。");

        run.getJSONObject("rows").put("pa_anasystemsetting", JSON.parseArray("[{\"id\": 1}, {\"id\": 2}]"));
        dimension(run).put("system", JSON.parseObject("{\"id\": 2}"));
        assertTrue(((OperationResult) Start.run(run.toJSONString()).result).isSuccess());
    }

    @Test
    void aReferencedDimensionMayNotLoseADisplayFieldNorChangeItsBasicInfo() throws IOException {
        JSONObject run = referenced();
        dimension(run).getJSONArray("dimensionentryentity").remove(1);
        refused(run, "当前维度已被引用，分析模型显示字段允许新增，不允许删除。");

        run = referenced();
        dimension(run).getJSONArray("dimensionentryentity").getJSONObject(1).put("fieldnumber", "simplename");
        refused(run, "当前维度已被引用，分析模型显示字段允许新增，不允许删除。");

        run = referenced();
        dimension(run).put("number", "customer2");
        refused(run, "维度已被引用，不能修改基本信息。");

        run = referenced();
        dimension(run).getJSONArray("dimensionentryentity").add(JSON.parseObject("{\"fieldnumber\": \"simplename\", \"fieldname\": \"简称\"}"));
        assertTrue(((OperationResult) Start.run(run.toJSONString()).result).isSuccess());
    }

    @Test
    void sourceTypeFieldAndDisplayFieldsAreRequired() throws IOException {
        JSONObject run = sample();
        run.getJSONObject("rows").put("bos_entityobject",
                JSON.parseArray("[{\"id\": \"pa_product\"}, {\"id\": \"pa_nonamedata\", \"number\": \"pa_nonamedata\"}]"));
        dimension(run).put("dimensionsource", JSON.parseObject("{\"id\": \"pa_nonamedata\"}"));
        refused(run, "该基础资料没有name属性，暂不支持配置对应的维度。");

        run = sample();
        dimension(run).put("typefield", "group");
        refused(run, "请按要求填写“字段值”。");

        run = sample();
        dimension(run).getJSONArray("dimensionentryentity").clear();
        refused(run, "请填写“分析模型显示字段”。");
    }

    @Test
    void anEnumDimensionNeedsItsValues() throws IOException {
        JSONObject run = sample();
        JSONObject enumDimension = JSON.parseObject("{\"number\": \"grade\", \"name\": \"等级\","
                + " \"system\": {\"id\": 1}, \"dimensiontype\": \"6\", \"entryentityenums\": []}");
        run.getJSONObject("operation").getJSONArray("data").set(0, enumDimension);
        refused(run, "请填写“entryentityenums”。");

        enumDimension.put("entryentityenums", JSON.parseArray("[{\"enumnumber\": \"A\", \"enumname\": \"甲\"}]"));
        assertTrue(((OperationResult) Start.run(run.toJSONString()).result).isSuccess());
    }
}
