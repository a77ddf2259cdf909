package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

/** J34: save and delete of faf_indexmodel with FAFIndexModelSaveOp (adds FAFIndexModelSaveValidator) and FAFIndexModelDeleteOp. */
class IndexModelSaveDeleteTest {

    static final String DIMENSIONS = "[{\"id\": 11, \"number\": \"org\", \"dimensiontype\": \"1\", \"dimensionsource\": {\"id\": \"bos_org\", \"number\": \"bos_org\"}},"
            + " {\"id\": 12, \"number\": \"period\", \"dimensiontype\": \"1\", \"dimensionsource\": {\"id\": \"bd_period\", \"number\": \"bd_period\"}},"
            + " {\"id\": 14, \"number\": \"product\", \"dimensiontype\": \"1\", \"dimensionsource\": {\"id\": \"pa_product\", \"number\": \"pa_product\"}},"
            + " {\"id\": 15, \"number\": \"date\", \"dimensiontype\": \"5\"}]";

    static JSONObject run(String key) {
        return JSON.parseObject("{\"rows\": {\"pa_dimension\": " + DIMENSIONS + ","
                + " \"faf_indexmodel\": [{\"id\": 71, \"number\": \"IM0\", \"name\": \"旧模型\"}]},"
                + " \"register\": {\"faf_indexmodel.save\": [\"kd.macc.faf.fas.FAFIndexModelSaveOp\"],"
                + " \"faf_indexmodel.delete\": [\"kd.macc.faf.fas.FAFIndexModelDeleteOp\"]},"
                + " \"operation\": {\"entity\": \"faf_indexmodel\", \"key\": \"" + key + "\", \"data\": [{\"number\": \"IM1\","
                + " \"name\": \"指标模型\", \"databasetype\": \"faf\", \"dimensionentry\": [" + entry(11, "0") + ", " + entry(12, "1") + "]}]}}");
    }

    static JSONObject entry(long dimension, String necessity) {
        JSONObject entry = JSON.parseObject("{\"dimension\": {\"id\": " + dimension + "}, \"fieldnumber\": \"number\"}");
        entry.put("necessitydim", necessity);
        return entry;
    }

    static JSONArray dimensions(JSONObject run) {
        return run.getJSONObject("operation").getJSONArray("data").getJSONObject(0).getJSONArray("dimensionentry");
    }

    static void refused(JSONObject run, String message) {
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertTrue(outcome.printed.toString().contains(message), outcome.printed.toString());
        assertTrue(outcome.changed.isEmpty());
    }

    @Test
    void anIndexModelSavesAndIsDeleted() {
        Start.Outcome outcome = Start.run(run("save").toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertEquals("IM1", outcome.changed("faf_indexmodel").get(0).getString("number"));

        JSONObject delete = run("delete");
        delete.getJSONObject("operation").put("data", JSON.parseArray("[{\"id\": 71, \"number\": \"IM0\"}]"));
        outcome = Start.run(delete.toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertFalse(MemoryStore.get().rows("faf_indexmodel").containsKey(71L));
    }

    @Test
    void theFirstTwoDimensionsAreTheOrgAndThePeriod() {
        JSONObject run = run("save");
        dimensions(run).set(0, entry(14, "0"));
        refused(run, "指标模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。");

        run = run("save");
        dimensions(run).set(1, entry(14, "1"));
        refused(run, "指标模型必要维度“时间/期间”对应的维度所绑定的维度不合法，请重新选择。");

        run = run("save");
        dimensions(run).set(1, entry(15, "1"));
        dimensions(run).getJSONObject(1).remove("fieldnumber");
        assertTrue(((OperationResult) Start.run(run.toJSONString()).result).isSuccess());

        run = run("save");
        dimensions(run).set(0, entry(14, null));
        refused(run, "dimension entry set erro.");
    }

    @Test
    void eachRowNeedsADimensionAndABaseDataFieldAndOneModelIsSavedAtATime() {
        JSONObject run = run("save");
        dimensions(run).add(JSON.parseObject("{\"fieldnumber\": \"number\"}"));
        refused(run, "维度分录，第3行请选择维度。");

        run = run("save");
        dimensions(run).getJSONObject(0).remove("fieldnumber");
        refused(run, "维度分录，第1行请选择字段。");

        run = run("save");
        run.getJSONObject("operation").getJSONArray("data").add(JSON.parseObject("{\"number\": \"IM2\"}"));
        refused(run, "not support save multi object.");
    }
}
