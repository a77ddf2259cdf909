package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;

/** J7: save of pa_analysismodel with FAFAnalysisModelSaveValidator registered on it. */
class AnalysisModelSaveTest {

    /** Dimensions 11 org, 12 period, 13 account, 14 product; 16 a period and 17 an account without type field; 15 a date. */
    static final String DIMENSIONS = "["
            + dimension(11, "org", "1", "bos_org", null) + ", " + dimension(12, "period", "1", "bd_period", 501L) + ", "
            + dimension(13, "account", "1", "bd_accountview", 601L) + ", " + dimension(14, "product", "1", "pa_product", null) + ", "
            + dimension(15, "date", "5", null, null) + ", " + dimension(16, "period2", "1", "bd_period", null) + ", "
            + dimension(17, "account2", "1", "bd_accountview", null) + "]";

    /** Measures 31 amount and 35 qty; calculated 32 without parts, 33 over 31 by 12, 34 over 35 by 12. */
    static final String MEASURES = "[{\"id\": 31, \"number\": \"amount\", \"systemsource\": \"0\", \"measuretype\": \"1\"},"
            + " {\"id\": 35, \"number\": \"qty\", \"systemsource\": \"0\", \"measuretype\": \"1\"},"
            + " {\"id\": 32, \"number\": \"calc\", \"systemsource\": \"0\", \"measuretype\": \"2\"},"
            + " {\"id\": 33, \"number\": \"ytd\", \"systemsource\": \"0\", \"measuretype\": \"2\", \"measure\": 31, \"dimension\": 12},"
            + " {\"id\": 34, \"number\": \"ytdqty\", \"systemsource\": \"0\", \"measuretype\": \"2\", \"measure\": 35, \"dimension\": 12}]";

    static String dimension(long id, String number, String type, String source, Long group) {
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"systemsource\": \"0\", \"dimensiontype\": \"" + type + "\""
                + (source == null ? "" : ", \"dimensionsource\": {\"id\": \"" + source + "\", \"number\": \"" + source + "\"}")
                + (group == null ? "" : ", \"group\": " + group) + "}";
    }

    static JSONObject run() {
        return JSON.parseObject("{\"rows\": {\"pa_anasystemsetting\": [{\"id\": 1, \"number\": \"A01\"}],"
                + " \"pa_dimension\": " + DIMENSIONS + ", \"pa_measure\": " + MEASURES + "},"
                + " \"register\": {\"pa_analysismodel.save\": [\"kd.macc.faf.system.validate.FAFAnalysisModelSaveValidator\"]},"
                + " \"operation\": {\"entity\": \"pa_analysismodel\", \"key\": \"save\", \"data\": [{\"number\": \"M1\","
                + " \"name\": \"模型\", \"databasetype\": \"faf\", \"analysis_system\": {\"id\": 1}, \"dimension_entry\": ["
                + entry(11, "0") + ", " + entry(12, "1") + ", " + entry(13, "2") + "],"
                + " \"measure_entry\": [{\"measure\": {\"id\": 31}}]}]}}");
    }

    static JSONObject entry(long dimension, String necessity) {
        JSONObject entry = JSON.parseObject("{\"dimension\": {\"id\": " + dimension + "}, \"field_number_tag\": \"number\"}");
        entry.put("necessity_dim", necessity);
        return entry;
    }

    static JSONObject model(JSONObject run) {
        return run.getJSONObject("operation").getJSONArray("data").getJSONObject(0);
    }

    static JSONArray dimensions(JSONObject run) {
        return model(run).getJSONArray("dimension_entry");
    }

    static JSONObject withMeasure(long measure) {
        JSONObject run = run();
        model(run).getJSONArray("measure_entry").add(JSON.parseObject("{\"measure\": {\"id\": " + measure + "}}"));
        return run;
    }

    static void refused(JSONObject run, String message) {
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertTrue(outcome.printed.toString().contains(message), outcome.printed.toString());
        assertTrue(outcome.changed.isEmpty());
    }

    @Test
    void aModelNeedsItsOrgAndPeriodDimensionsOnceEach() {
        Start.Outcome outcome = Start.run(run().toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertEquals("M1", outcome.changed("pa_analysismodel").get(0).getString("number"));

        JSONObject run = run();
        dimensions(run).remove(0);
        refused(run, "请在维度分录中选择模型必要维度“组织”。");

        run = run();
        dimensions(run).remove(1);
        refused(run, "请在“维度”中选择：模型必要维度“时间/期间”。");

        run = run();
        dimensions(run).add(entry(14, null));
        dimensions(run).add(entry(14, null));
        refused(run, "维度分录中不允许存在重复的数据。");
    }

    @Test
    void necessaryDimensionsMustHaveTheirSourceAndTypeField() {
        JSONObject run = run();
        dimensions(run).set(0, entry(14, "0"));
        refused(run, "维度分录第1行：模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。");

        run = run();
        dimensions(run).set(1, entry(14, "1"));
        refused(run, "维度分录第2行：模型必要维度“时间/期间”对应维度所绑定的维度来源必须是会计期间/分析期间");

        run = run();
        dimensions(run).set(1, entry(16, "1"));
        refused(run, "第2行维度分录：模型必要维度“时间/期间”对应的维度必须设置类型字段为“期间类型”。");

        run = run();
        dimensions(run).set(2, entry(17, "2"));
        refused(run, "第3行维度分录：模型必要维度“会计科目”对应的维度必须设置类型字段为“科目表”。");

        run = run();
        dimensions(run).remove(2);
        refused(run, "请在维度分录中选择模型必要维度“会计科目”。");

        run = run();
        dimensions(run).getJSONObject(0).remove("field_number_tag");
        refused(run, "维度分录，第1行请选择字段。");
    }

    @Test
    void measuresMayNotRepeatAndACalculatedMeasureNeedsItsParts() {
        refused(withMeasure(31), "度量分录中不允许存在重复的数据。");
        refused(withMeasure(32), "第2行度量分录：计算型维度的聚合维度和计算度量不能为空。");
        refused(withMeasure(34), "第2行度量分录：请将该计算型度量中的计算度量添加到度量分录中。");
        assertTrue(((OperationResult) Start.run(withMeasure(33).toJSONString()).result).isSuccess());
    }

    @Test
    void aClickHouseModelRefusesADatePeriodAndOneSaveTakesOneModel() {
        JSONObject run = run();
        model(run).put("databasetype", "faf_ap");
        dimensions(run).set(1, entry(15, "1"));
        refused(run, "“数据库类型”为 ClickHouse库时，模型必要维度“时间/期间”的维度类型不支持时间类型。");

        run = run();
        run.getJSONObject("operation").getJSONArray("data").add(JSON.parseObject("{\"number\": \"M2\"}"));
        refused(run, "not support save multi object.");
    }
}
