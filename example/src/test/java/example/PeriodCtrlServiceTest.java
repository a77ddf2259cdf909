package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;

/** J16: PeriodCtrlService called through the dispatch and ServiceFactory, on the sample run file's lock records. */
class PeriodCtrlServiceTest {

    static Start.Outcome call(String method, String args) throws IOException {
        return call(FormRuns.sample("j16-open-period.json"), method, args);
    }

    static Start.Outcome call(JSONObject run, String method, String args) {
        run.put("service", JSON.parseObject("{\"name\": \"PeriodCtrlService\", \"method\": \"" + method + "\", \"args\": " + args + "}"));
        return Start.run(run.toJSONString());
    }

    static Object data(Start.Outcome outcome) {
        return ((ServiceResult<?>) outcome.result).getData();
    }

    static void setOpen(JSONObject run, int index, String open) {
        run.getJSONObject("rows").getJSONArray("pa_accperiodlock").getJSONObject(index).put("isopen", open);
    }

    @Test
    void openPeriodOpensUnlessALaterPeriodIsClosed() throws IOException {
        Start.Outcome outcome = call("openPeriod", "[3002]");
        assertEquals(true, data(outcome));
        List<DynamicObject> changed = outcome.changed("pa_accperiodlock");
        assertEquals(1, changed.size());
        assertEquals(3002L, changed.get(0).getPkValue());
        assertTrue(changed.get(0).getBoolean("isopen"));
        assertEquals(10L, changed.get(0).get("modifier"));

        outcome = call("openPeriod", "[3001]");
        assertEquals(false, data(outcome));
        assertTrue(outcome.changed.isEmpty());
    }

    @Test
    void closePeriodClosesUnlessAnEarlierPeriodIsOpen() throws IOException {
        JSONObject run = FormRuns.sample("j16-open-period.json");
        setOpen(run, 0, "1");
        setOpen(run, 1, "1");
        Start.Outcome outcome = call(run, "closePeriod", "[3002]");
        assertEquals(false, data(outcome));
        assertTrue(outcome.changed.isEmpty());

        outcome = call(run, "closePeriod", "[3001]");
        assertEquals(true, data(outcome));
        assertEquals(List.of(3001L), outcome.changed("pa_accperiodlock").stream().map(DynamicObject::getPkValue).toList());
        assertEquals(false, outcome.changed("pa_accperiodlock").get(0).getBoolean("isopen"));
    }

    @Test
    void checksTellClosedPairs() throws IOException {
        assertEquals(false, data(call("checkSingle", "[2001, 100, 701]")));
        assertEquals(true, data(call("checkSingle", "[2001, 100, 703]")));

        JSONObject result = JSON.parseObject((String) data(call("batchCheckPeriodByPair", "[2001, [{\"100\": 701}, {\"100\": 703}]]")));
        assertEquals(false, result.getBoolean("success"));
        assertEquals(1, result.getJSONArray("closeItems").size());
        assertEquals(3001L, result.getJSONArray("closeItems").getJSONObject(0).getLongValue("id"));
        assertEquals(701L, result.getJSONArray("closeItems").getJSONObject(0).getLongValue("periodId"));

        result = JSON.parseObject((String) data(call("batchCheckPeriodByPair", "[2001, [{\"100\": 703}]]")));
        assertTrue(result.getBoolean("success"));
    }

    @Test
    void createCtrlRecordAddsAnOpenRecordOnce() throws IOException {
        Start.Outcome outcome = call("createCtrlRecord", "[1001, 2001, 100, 703, \"bd_period\"]");
        List<DynamicObject> added = outcome.changed("pa_accperiodlock");
        assertEquals(1, added.size());
        DynamicObject record = added.get(0);
        assertEquals(record.getPkValue(), data(outcome));
        assertEquals(703L, record.get("period"));
        assertEquals("bd_period", record.get("periodtype"));
        assertEquals("1", record.get("isopen"));
        assertEquals("2024-03-01", Start.format(record.get("startdate")));
        assertEquals("2024-03-31", Start.format(record.get("enddate")));

        outcome = call("createCtrlRecord", "[1001, 2001, 100, 702, \"bd_period\"]");
        assertEquals(3002L, data(outcome));
        assertTrue(outcome.changed.isEmpty());
    }
}
