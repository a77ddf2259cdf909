package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;

/** J9: save of pa_syncdataschema with FAFSyncDataSchemaSaveValidator registered on it, from a BCM (or EPM) source. */
class SyncDataSchemaSaveTest {

    /**
     * Model 41 whose account dimension 13 was imported from BCM model 7; sources 81 (BCM of system 7), 82 (BCM of
     * system 8), 83 (EPM of system 7).
     */
    static JSONObject run() {
        return JSON.parseObject("{\"rows\": {"
                + " \"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"systemsource\": \"0\", \"dimensiontype\": \"1\"},"
                + " {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"systemsource\": \"0\", \"dimensiontype\": \"1\"},"
                + " {\"id\": 13, \"number\": \"account\", \"name\": \"科目\", \"systemsource\": \"2\", \"dimensiontype\": \"1\"}],"
                + " \"pa_measure\": [{\"id\": 31, \"number\": \"amount\", \"systemsource\": \"0\", \"measuretype\": \"1\"}],"
                + " \"faf_cmdimmapping\": [{\"id\": 91, \"dimension\": 13, \"cmmodel\": 7, \"cmdimension\": 701, \"cmdimnumber\": \"Account\", \"cmdimname\": \"科目\"}],"
                + " \"pa_analysismodel\": [{\"id\": 41, \"number\": \"M1\", \"name\": \"模型\", \"enable\": \"1\", \"version\": \"1\", \"databasetype\": \"faf\","
                + " \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"},"
                + " {\"dimension\": 13, \"necessity_dim\": \"2\"}], \"measure_entry\": [{\"measure\": 31}]}],"
                + " \"pa_datasourceconfig\": [{\"id\": 81, \"number\": \"bcm7\", \"datasource_type\": \"5\", \"paramsrc_tag\": \"{\\\"system\\\":7}\"},"
                + " {\"id\": 82, \"number\": \"bcm8\", \"datasource_type\": \"5\", \"paramsrc_tag\": \"{\\\"system\\\":8}\"},"
                + " {\"id\": 83, \"number\": \"epm7\", \"datasource_type\": \"6\", \"paramsrc_tag\": \"{\\\"system\\\":7}\"}]},"
                + " \"register\": {\"pa_syncdataschema.save\": [\"kd.macc.faf.system.validate.FAFSyncDataSchemaSaveValidator\"]},"
                + " \"operation\": {\"entity\": \"pa_syncdataschema\", \"key\": \"save\", \"data\": [{\"number\": \"S1\", \"name\": \"合并取数\","
                + " \"analysismodel\": {\"id\": 41}, \"datasource\": {\"id\": 81},"
                + " \"dimensionmapentry\": [{\"dimension\": {\"id\": 11}, \"dimensionselecttype\": \"1\", \"dimensionfield\": \"Entity\"},"
                + " {\"dimension\": {\"id\": 12}, \"dimensionselecttype\": \"1\", \"dimensionfield\": \"Period\"},"
                + " {\"dimension\": {\"id\": 13}, \"dimensionselecttype\": \"1\", \"dimensionfield\": \"Account\"}],"
                + " \"measuremapentry\": [{\"measure\": {\"id\": 31}, \"selecttype\": \"3\", \"measurefield\": \"amount\"}]}]}}");
    }

    static JSONObject schema(JSONObject run) {
        return run.getJSONObject("operation").getJSONArray("data").getJSONObject(0);
    }

    static void refused(JSONObject run, String message) {
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertTrue(outcome.printed.toString().contains(message), outcome.printed.toString());
        assertTrue(outcome.changed.isEmpty());
    }

    @Test
    void aSchemeOfTheModelsSourceSystemSavesAndAnotherSystemIsRefused() {
        Start.Outcome outcome = Start.run(run().toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertTrue(outcome.changed("pa_syncdataschema").size() == 1);

        JSONObject run = run();
        schema(run).put("datasource", JSON.parseObject("{\"id\": 83}"));
        refused(run, "数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。");

        run = run();
        schema(run).put("datasource", JSON.parseObject("{\"id\": 82}"));
        refused(run, "数据源和分析模型中的维度/度量的导入来源体系不一致，请重新选择。");
    }

    @Test
    void dimensionMappingRules() {
        JSONObject run = run();
        schema(run).getJSONArray("dimensionmapentry").getJSONObject(0).remove("dimensionfield");
        refused(run, "维度映射分录：“组织”的“数据源维度”和“映射关系”不能全部为空。");

        run = run();
        schema(run).getJSONArray("dimensionmapentry").getJSONObject(2).put("dimensionselecttype", "2");
        refused(run, "请填写“维度映射”第3行：“映射关系”。");

        run = run();
        schema(run).getJSONArray("dimensionmapentry").clear();
        refused(run, "维度映射内容不能为空，请录入。");
    }

    @Test
    void measureMappingRules() {
        JSONObject run = run();
        schema(run).getJSONArray("measuremapentry").clear();
        refused(run, "度量映射内容为空，请录入。");

        run = run();
        schema(run).getJSONArray("measuremapentry").getJSONObject(0).remove("selecttype");
        refused(run, "度量映射分录：数据源度量、常量、条件取值不能全部为空，请录入。");

        run = run();
        schema(run).getJSONArray("measuremapentry").getJSONObject(0).remove("measurefield");
        refused(run, "请填写“度量映射”第1行：“数据源度量”。");

        run = run();
        schema(run).getJSONArray("measuremapentry").add(JSON.parseObject("{\"selecttype\": \"5\", \"col2rowtxt\": \"a,b\"}"));
        refused(run, "“目标模型度量”的“取值类型”存在“列转行”时，其他“目标模型度量”的“取值类型”只能为“列转行”或“常量”。");
    }
}
