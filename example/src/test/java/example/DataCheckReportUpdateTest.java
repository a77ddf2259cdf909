package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/**
 * J19: the report update of a data-check run: DataCheckReportUpdateValidator, registered on the "update" operation of
 * faf_datacheckreport, runs each report's rule again (DataCheckReportRunnable) with its closure as callback.
 */
class DataCheckReportUpdateTest {

    /** Model 100 over pa_dyn001 (org 11 rows of 50 and 150), its rule 400 whose condition flags amounts over 100, report 900. */
    static String run(String conditionJson) {
        return "{\"rows\": {"
                + " \"bos_entityobject\": [{\"id\": \"meta1\", \"number\": \"pa_dyn001\"}, {\"id\": \"meta2\", \"number\": \"pa_dyn001_d\"}],"
                + " \"bos_org\": [{\"id\": 11, \"number\": \"O1\", \"name\": \"Org 1\"}],"
                + " \"bd_period\": [{\"id\": 20, \"number\": \"202401\", \"name\": \"2024-01\"}],"
                + " \"pa_dimension\": [{\"id\": 1, \"number\": \"org\", \"name\": \"Org\"}, {\"id\": 2, \"number\": \"period\", \"name\": \"Period\"}],"
                + " \"pa_measure\": [{\"id\": 3, \"number\": \"amount\", \"name\": \"Amount\", \"measuretype\": \"1\"}],"
                + " \"pa_analysismodel\": [{\"id\": 100, \"number\": \"M1\", \"name\": \"Model 1\", \"enable\": \"1\", \"version\": \"1\","
                + " \"databasetype\": \"faf\", \"tablenumber\": \"dyn001\", \"tablename\": \"Model 1 data\","
                + " \"dimension_entry\": [{\"dimension\": 1, \"necessity_dim\": \"0\"}, {\"dimension\": 2, \"necessity_dim\": \"1\"}],"
                + " \"measure_entry\": [{\"measure\": 3}]}],"
                + " \"pa_dyn001_d\": [{\"id\": 600, \"dimhash\": \"\"}],"
                + " \"pa_dyn001\": [{\"id\": 601, \"dimhash\": \"h1\", \"org\": 11, \"period\": 20, \"amount\": 50},"
                + " {\"id\": 602, \"dimhash\": \"h2\", \"org\": 11, \"period\": 20, \"amount\": 150}],"
                + " \"faf_datacheckrule\": [{\"id\": 400, \"number\": \"R1\", \"name\": \"R1\", \"model\": 100, \"runMode\": \"1\", \"enable\": \"1\","
                + " \"entryentity\": [{\"id\": 501, \"seq\": 1, \"checked\": true, \"checkconditiondesc\": \"amount > 100\","
                + " \"checkcondition_tag\": " + com.alibaba.fastjson.JSON.toJSONString(conditionJson) + ", \"promptmode\": \"3\", \"tipstext\": \"amount too big\"}]}],"
                + " \"faf_datacheckreport\": [{\"id\": 900, \"billno\": \"DC-001\", \"batchno\": \"B001\", \"checkrule\": 400, \"model\": 100,"
                + " \"checkorg\": 11, \"checkperiod\": 20, \"checkresult\": \"0\"}]},"
                + " \"register\": {\"faf_datacheckreport.update\": [\"kd.macc.faf.mservice.DataCheckReportUpdateValidator\"]},"
                + " \"operation\": {\"entity\": \"faf_datacheckreport\", \"key\": \"update\", \"data\": [{\"id\": 900}]}}";
    }

    static final String OVER_100 = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"62\",\"value\":[{\"value\":100}]}]}";

    @Test
    void updatingAReportRunsItsRuleAgain() {
        Start.Outcome outcome = Start.run(run(OVER_100));
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        DynamicObject report = outcome.changed("faf_datacheckreport").get(0);
        assertEquals("3", report.getString("checkresult"));
        DynamicObjectCollection conditions = report.getDynamicObjectCollection("entryentity");
        assertEquals(1, conditions.size());
        assertEquals(501L, conditions.get(0).getLong("checkconditionid"));
        assertEquals("amount too big", conditions.get(0).getString("tipstext"));
        assertEquals("1", report.getDynamicObjectCollection("execentryentity").get(0).getString("execstatus"));
    }

    @Test
    void aRuleThatCannotRunFailsTheUpdate() {
        Start.Outcome outcome = Start.run(run("not a condition"));
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("更新失败，"), outcome.printed.toString());
        assertTrue(outcome.printed.toString().contains("第1行校验条件，执行失败"), outcome.printed.toString());
        DynamicObject report = outcome.changed("faf_datacheckreport").get(0);
        assertEquals("4", report.getString("checkresult"));
        assertEquals("2", report.getDynamicObjectCollection("execentryentity").get(0).getString("execstatus"));
    }
}
