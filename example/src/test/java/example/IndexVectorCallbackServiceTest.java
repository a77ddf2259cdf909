package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** J40: the AI platform's callbacks to IndexVectorCallbackService: vectorisation status, and search hits to index names. */
class IndexVectorCallbackServiceTest {

    static Start.Outcome call(String method, String data) throws IOException {
        JSONObject run = FormRuns.sample("j40-index-vector-callback.json");
        JSONObject service = run.getJSONObject("service");
        service.put("method", method);
        service.put("args", List.of(data));
        return Start.run(run.toJSONString());
    }

    @Test
    void dataStateMarksTheIndexesSyncedOrFailed() throws IOException {
        Start.Outcome outcome = call("indexDataState", "{\"repoId\": \"R1\", \"status\": \"success\", \"knoDataIds\": [12001]}");
        assertNull(outcome.result);
        List<DynamicObject> changed = outcome.changed("faf_agentindex");
        assertEquals(1, changed.size());
        assertEquals("C", changed.get(0).getString("synstatus"));

        changed = call("indexDataState", "{\"repoId\": \"R1\", \"status\": \"fail\", \"knoDataIds\": [12001, 12002]}").changed("faf_agentindex");
        assertEquals(List.of("D", "D"), changed.stream().map(d -> d.getString("synstatus")).toList());
        assertEquals(0, call("indexDataState", "{\"status\": \"success\", \"knoDataIds\": [12001]}").changed.size());
    }

    @Test
    void searchTurnsHitsIntoIndexNames() throws IOException {
        Start.Outcome outcome = call("searchIndexCallbackData", "{\"repoId\": \"R1\", \"dataIds\": [12001, 12011, 3, 10001, 12002]}");
        JSONArray hits = JSON.parseArray((String) outcome.result);
        assertEquals(5, hits.size());
        assertTrue(outcome.changed.isEmpty(), outcome.printed.toString()); // a search changes no stored row
        assertEquals("{\"indexType\":\"main\",\"id\":12001,\"fieldKey0\":\"营业收入\"}", hits.getJSONObject(0).toJSONString());
        assertEquals("derive", hits.getJSONObject(1).getString("indexType"));
        assertEquals("营业收入同比增长率", hits.getJSONObject(1).getString("fieldKey0"));
        assertEquals(12001L, hits.getJSONObject(1).getLongValue("mainIndexId"));
        assertEquals("国资委的考核指标完成情况", hits.getJSONObject(2).getString("fieldKey0"));
        assertEquals("资产质量", hits.getJSONObject(3).getString("fieldKey0"));
        // a disabled index is no hit: its name comes back empty
        assertEquals("", hits.getJSONObject(4).getString("fieldKey0"));
        assertEquals("[]", call("searchIndexCallbackData", "{\"repoId\": \"R1\"}").result);
    }
}
