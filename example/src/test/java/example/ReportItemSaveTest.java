package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;

/** J30: save of pa_reportitem with FAFReportItemValidate (its own validator) registered on it. */
class ReportItemSaveTest {

    static Start.Outcome save(String item) throws IOException {
        JSONObject run = ReportRuns.sample("j30-report-item-cycle.json");
        run.getJSONObject("operation").put("data", JSON.parseArray("[" + item + "]"));
        return Start.run(run.toJSONString());
    }

    @Test
    void aFormulaClosingACycleWithAnotherItemIsRefused() throws IOException {
        Start.Outcome outcome = Start.run(ReportRuns.sample("j30-report-item-cycle.json").toJSONString());
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("“NP”公式与现有的报表项目存在循环依赖的情况。"));
        assertTrue(outcome.changed.isEmpty());
    }

    @Test
    void selfReferenceAndBadNumbersAreRefusedAnAcyclicFormulaIsSaved() throws IOException {
        Start.Outcome outcome = save("{\"number\": \"NP\", \"name\": \"n\", \"comptype\": \"1\", \"group\": {\"id\": 31},"
                + " \"dep\": [{\"itemnumber\": \"NP\"}]}");
        assertTrue(outcome.printed.toString().contains("“NP”定义的公式存在自己依赖自己的情况。"));
        outcome = save("{\"number\": \"N-P\", \"name\": \"n\", \"comptype\": \"0\", \"group\": {\"id\": 31}}");
        assertTrue(outcome.printed.toString().contains("编号：N-P 只支持字母+数字+下划线的组合。"));
        outcome = save("{\"number\": \"NP\", \"name\": \"n\", \"comptype\": \"1\", \"group\": {\"id\": 31},"
                + " \"dep\": [{\"itemnumber\": \"REV\"}]}");
        assertTrue(((OperationResult) outcome.result).isSuccess());
    }
}
