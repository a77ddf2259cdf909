package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * J39: save of faf_agentindex with AgentIndexSaveOp (adds AgentIndexSaveValidator). The start sets the rows and registers
 * the op plug-in; the saved index is then given to the operation here, because a run file cannot give the multi-language
 * value (OrmLocaleValue) the validator reads the name as.
 */
class AgentIndexSaveTest {

    static final String ROWS = "{\"rows\": {"
            + " \"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"dimensiontype\": \"1\", \"dimensionsource\": {\"id\": \"bos_org\", \"number\": \"bos_org\"}},"
            + " {\"id\": 12, \"number\": \"period\", \"dimensiontype\": \"1\", \"dimensionsource\": {\"id\": \"bd_period\", \"number\": \"bd_period\"}},"
            + " {\"id\": 14, \"number\": \"product\", \"dimensiontype\": \"1\", \"dimensionsource\": {\"id\": \"pa_product\", \"number\": \"pa_product\"}}],"
            + " \"pa_analysismodel\": [{\"id\": 41, \"number\": \"M1\", \"name\": \"模型\", \"databasetype\": \"faf\", \"tablenumber\": \"dyn001\", \"tablenumberview\": \"pa_dyn001\", \"dimension_entry\": ["
            + "{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}]}],"
            + " \"pa_fasindex\": [{\"id\": 51, \"number\": \"revenue\", \"name\": \"收入\", \"category\": \"0\", \"modeltype\": \"0\", \"model\": 41, \"unitcategory\": \"1\", \"unit\": 81},"
            + " {\"id\": 52, \"number\": \"revenue2\", \"name\": \"收入2\", \"category\": \"0\", \"modeltype\": \"0\", \"model\": 41, \"unitcategory\": \"1\", \"unit\": 82},"
            + " {\"id\": 53, \"number\": \"count\", \"name\": \"人数\", \"category\": \"0\", \"modeltype\": \"0\", \"model\": 41, \"unitcategory\": \"2\", \"unit\": 81}],"
            + " \"faf_agentindex\": [{\"id\": 61, \"number\": \"AI00\", \"name\": \"已有指标\", \"entryentity\": [{\"deriveindex\": \"AI00_1\", \"deriveindexname\": \"已有衍生\"}]}],"
            + " \"faf_agent_anascene\": [{\"id\": 91, \"number\": \"S1\", \"name\": \"场景一\"}, {\"id\": 92, \"number\": \"S2\", \"name\": \"场景二\"}]},"
            + " \"register\": {\"faf_agentindex.save\": [\"kd.macc.faf.fas.AgentIndexSaveOp\"]}}";

    static JSONObject index() {
        return JSON.parseObject("{\"number\": \"AI01\", \"name\": \"营业收入\", \"thresholdvalue\": \"10%\", \"mulaspect\": false,"
                + " \"fasindex\": {\"id\": 51},"
                + " \"entryentity\": [{\"deriveindex\": \"AI01_1\", \"deriveindexname\": \"营业收入-实际\", \"derive_indextype\": \"1\","
                + " \"derive_preset\": true, \"derive_fetchtype\": \"0\"}],"
                + " \"dimentry\": [{\"dimension\": {\"id\": 11}, \"dimnesstype\": \"0\"}, {\"dimension\": {\"id\": 12}, \"dimnesstype\": \"1\"}]}");
    }

    /** The start's part (rows, registration), then the save of the index with its name as a multi-language value. */
    static OperationResult save(JSONObject index) {
        Start.run(ROWS);
        DynamicObject data = Start.toDynamicObject("faf_agentindex", index);
        data.set("name", new OrmLocaleValue(index.getString("name")));
        return OperationServiceHelper.executeOperate("save", "faf_agentindex", new DynamicObject[] {data}, OperateOption.create());
    }

    static void refused(JSONObject index, String message) {
        OperationResult result = save(index);
        assertFalse(result.isSuccess());
        StringBuilder messages = new StringBuilder(String.valueOf(result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.append('\n').append(info.getMessage());
        }
        assertTrue(messages.toString().contains(message), messages.toString());
        assertTrue(MemoryStore.get().rows("faf_agentindex").size() == 1);
    }

    static JSONObject multiCaliber(long first, long second) {
        JSONObject index = index();
        index.put("mulaspect", true);
        index.put("indexentry", JSON.parseArray("[{\"index_fasindex\": {\"id\": " + first + "}, \"index_analysisscene\": [{\"fbasedataid_id\": 91}]},"
                + " {\"index_fasindex\": {\"id\": " + second + "}, \"index_analysisscene\": [{\"fbasedataid_id\": 92}]}]"));
        return index;
    }

    @Test
    void aGoodAgentIndexSavesAndDuplicatesOrMixedUnitsAreRefused() {
        assertTrue(save(index()).isSuccess());
        assertTrue(MemoryStore.get().rows("faf_agentindex").size() == 2);

        JSONObject index = index();
        index.put("number", "AI00");
        refused(index, "指标编号重复，请修改。");

        index = index();
        index.put("name", "已有指标");
        refused(index, "指标名称重复，请修改。");

        refused(multiCaliber(51, 52), "指标分录中第2行：指标的单位与第1行指标不一致，请修改。");
    }

    @Test
    void nameThresholdAndCaliberRules() {
        JSONObject index = index();
        index.put("name", "场景一");
        refused(index, "指标名称重复，请修改。");

        index = index();
        index.put("thresholdvalue", "-5%");
        refused(index, "指标同环比幅度阈值:支持%和小数，小数点后保留两位小数（不支持负数）。");

        index = index();
        index.remove("fasindex");
        refused(index, "指标不能为空，请修改。");

        refused(multiCaliber(51, 53), "指标分录中第2行：指标的单位类型与第1行指标不一致，请修改。");
        refused(multiCaliber(51, 51), "指标分录中第2行：指标重复，请修改。");

        index = multiCaliber(51, 52);
        index.getJSONArray("indexentry").getJSONObject(1).put("index_analysisscene", JSON.parseArray("[{\"fbasedataid_id\": 91}]"));
        index.getJSONArray("indexentry").getJSONObject(1).put("index_fasindex", JSON.parseObject("{\"id\": 51}"));
        refused(index, "指标分录中第2行：指标重复，请修改。");
    }

    @Test
    void deriveIndexRules() {
        JSONObject index = index();
        index.getJSONArray("entryentity").getJSONObject(0).put("deriveindex", "AI00_1");
        refused(index, "衍生指标分录中第1行：衍生指标编号重复，请修改。");

        index = index();
        index.getJSONArray("entryentity").add(JSON.parseObject("{\"deriveindex\": \"AI01_2\", \"deriveindexname\": \"营业收入-预算\","
                + " \"derive_indextype\": \"1\", \"derive_preset\": true, \"derive_fetchtype\": \"0\"}"));
        refused(index, "衍生指标分录中第2行：衍生指标类型重复，请修改。");

        index = index();
        index.getJSONArray("entryentity").getJSONObject(0).put("derive_preset", false);
        refused(index, "衍生指标分录中第1行：非系统预置的衍生指标，不支持取数方式为“系统计算”，请修改。");

        index = index();
        index.getJSONArray("entryentity").getJSONObject(0).put("derive_fetchtype", "1");
        refused(index, "衍生指标分录中第1行：衍生指标来源列未填写。");

        index.getJSONArray("entryentity").getJSONObject(0).put("derive_fasindex", JSON.parseObject("{\"id\": 51}"));
        refused(index, "衍生指标分录中第1行：衍生指标来源重复，请修改。");

        index = index();
        index.remove("entryentity");
        index.put("entryentity", JSON.parseArray("[]"));
        refused(index, "衍生指标分录不能为空，请修改。");
    }

    @Test
    void dimensionRules() {
        JSONObject index = index();
        index.getJSONArray("dimentry").remove(0);
        refused(index, "维度分录必须要有1个指标必要维度“组织”。");

        index = index();
        index.getJSONArray("dimentry").remove(1);
        refused(index, "维度分录必须要有1个指标必要维度“时间/期间”。");

        index = index();
        index.getJSONArray("dimentry").add(JSON.parseObject("{\"dimension\": {\"id\": 11}, \"dimnesstype\": \"9\"}"));
        refused(index, "维度分录中第3行：维度重复，请修改。");

        index = index();
        index.getJSONArray("dimentry").getJSONObject(0).put("dimension", JSON.parseObject("{\"id\": 14}"));
        refused(index, "维度分录第1行：指标必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。");

        index = index();
        index.getJSONArray("dimentry").add(JSON.parseObject("{\"dimension\": {\"id\": 14}, \"dimnesstype\": \"9\"}"));
        refused(index, "维度分录中第3行：维度不在指标的可选维度范围内，请修改。");
    }
}
