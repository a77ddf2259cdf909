package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;

/** J5: save of pa_measure with FAFMeasureSaveValidator registered on it. */
class MeasureSaveTest {

    static String run(String number, long system) throws IOException {
        JSONObject run = FormRuns.sample("j5-save-measure.json");
        JSONObject measure = run.getJSONObject("operation").getJSONArray("data").getJSONObject(0);
        measure.put("number", number);
        measure.getJSONObject("system").put("id", system);
        return run.toJSONString();
    }

    @Test
    void numberOfADimensionInTheSameSystemIsRefused() throws IOException {
        Start.Outcome outcome = Start.run(run("org", 1));
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("“编号”已存在。"));
        assertTrue(outcome.changed.isEmpty());

        outcome = Start.run(run("org", 2));
        assertTrue(((OperationResult) outcome.result).isSuccess());
        outcome = Start.run(run("amount", 1));
        assertTrue(((OperationResult) outcome.result).isSuccess());
        assertEquals("amount", outcome.changed("pa_measure").get(0).getString("number"));
    }
}
