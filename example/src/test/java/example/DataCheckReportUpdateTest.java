package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/**
 * J19: the report update of a data-check run: DataCheckReportUpdateValidator, registered on the "update" operation of
 * faf_datacheckreport, runs each report's rule again (DataCheckReportRunnable) with its closure as callback.
 */
class DataCheckReportUpdateTest {

    /** The sample: model 100 over pa_dyn001 (org 11 rows of 50 and 150), its rule 400 with that condition, report 900. */
    static String run(String conditionJson) throws IOException {
        JSONObject run = FormRuns.sample("j19-check-report-update.json");
        run.getJSONObject("rows").getJSONArray("faf_datacheckrule").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .put("checkcondition_tag", conditionJson);
        return run.toJSONString();
    }

    static final String OVER_100 = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"62\",\"value\":[{\"value\":100}]}]}";

    @Test
    void updatingAReportRunsItsRuleAgain() throws IOException {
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
    void aRuleThatCannotRunFailsTheUpdate() throws IOException {
        Start.Outcome outcome = Start.run(run("not a condition"));
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("更新失败，"), outcome.printed.toString());
        assertTrue(outcome.printed.toString().contains("第1行校验条件，执行失败"), outcome.printed.toString());
        DynamicObject report = outcome.changed("faf_datacheckreport").get(0);
        assertEquals("4", report.getString("checkresult"));
        assertEquals("2", report.getDynamicObjectCollection("execentryentity").get(0).getString("execstatus"));
    }
}
