package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;

/** J19: FAFDataCheckRuleService.createDataCheckRuleTask runs the model's rules for an org and period and returns the batch. */
class DataCheckRuleServiceTest {

    static JSONObject args(JSONObject run) {
        return run.getJSONObject("service").getJSONArray("args").getJSONObject(0);
    }

    @Test
    void aBatchChecksTheSummaryRowsOfTheOrgAndPeriod() throws IOException {
        JSONObject run = FormRuns.sample("j19-data-check-rule.json");
        Start.Outcome outcome = Start.run(run.toJSONString());
        ErrorCode result = (ErrorCode) outcome.result;
        assertEquals("success", result.getCode());
        List<DynamicObject> reports = outcome.changed("faf_datacheckreport");
        assertEquals(1, reports.size());
        DynamicObject report = reports.get(0);
        assertEquals(result.getMessage(), report.getString("batchno"));
        assertEquals(701L, report.getLong("checkperiod"));
        assertEquals(3, report.getInt("checkresult"));
        DynamicObject condition = report.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(4101L, condition.get("checkconditionid"));
        assertEquals("金额为负", condition.getString("tipstext"));
        assertEquals(1, report.getDynamicObjectCollection("entryentity").size());
        assertTrue(report.getDynamicObjectCollection("execentryentity").get(0).getString("loginfo_tag").contains("“第2行校验条件”未启用"));

        args(run).put("periodId", 702);
        report = Start.run(run.toJSONString()).changed("faf_datacheckreport").get(0);
        assertEquals(1, report.getInt("checkresult"));
        assertEquals("", report.getDynamicObjectCollection("entryentity").get(0).getString("tipstext"));
    }

    @Test
    void disabledOrMissingRulesAreRefused() throws IOException {
        JSONObject run = FormRuns.sample("j19-data-check-rule.json");
        run.getJSONObject("rows").getJSONArray("faf_datacheckrule").getJSONObject(0).put("enable", "0");
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertEquals("存在已禁用或补充数据后自动执行的校验规则，不能执行。", ((ErrorCode) outcome.result).getMessage());
        assertTrue(outcome.changed.isEmpty());

        run = FormRuns.sample("j19-data-check-rule.json");
        args(run).put("analysisModelId", 2009);
        assertEquals("没有可执行的校验规则。", ((ErrorCode) Start.run(run.toJSONString()).result).getMessage());
    }
}
