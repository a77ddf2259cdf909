package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/** J43: the AI platform's callbacks to DimensionVectorCallbackService: sync status counted on the sync log, search hits to members. */
class DimensionVectorCallbackServiceTest {

    @AfterEach
    void forgetMetadata() throws IOException {
        ServiceRuns.forget("j43-dimension-vector-callback.json");
    }


    static JSONObject run(String method, String data) throws IOException {
        JSONObject run = FormRuns.sample("j43-dimension-vector-callback.json");
        JSONObject service = run.getJSONObject("service");
        service.put("method", method);
        service.put("args", List.of(data));
        return run;
    }

    /** Only the callback: the tables keep what the earlier callbacks wrote. */
    static Start.Outcome callAgain(String method, String data) throws IOException {
        JSONObject run = run(method, data);
        run.remove("sql");
        run.getJSONObject("rows").remove("faf_dim_vector_config");
        run.getJSONObject("rows").remove("faf_dim_vector_synlog");
        return Start.run(run.toJSONString());
    }

    static String row(String sql) {
        return DB.query(DBRoute.of("fias"), sql, (ResultSetHandler<String>) rs -> {
            rs.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                sb.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            return sb.toString();
        });
    }

    static String log() {
        return row("select fsynstatus, fcallbacknum, fbillsuccess_tag, fbillfail_tag from t_faf_dimension_synlog where fid = 15101");
    }

    static String config() {
        return row("select fsynstatus from t_faf_dimvectorconfig where fid = 15001");
    }

    @Test
    void dataStateCountsCallbacksUntilAllMembersAreBack() throws IOException {
        Start.run(run("dataState", "{\"repoId\": 777, \"status\": \"success\", \"knoDataIds\": [100, 200]}").toJSONString());
        assertEquals("B|2|100,200|", log());
        assertEquals("B", config());

        callAgain("dataState", "{\"repoId\": 777, \"status\": \"fail\", \"knoDataIds\": [300]}");
        assertEquals("D|3|100,200|300", log());
        assertEquals("D", config());

        Start.run(run("dataState", "{\"repoId\": 777, \"status\": \"success\", \"knoDataIds\": [100, 200, 300]}").toJSONString());
        assertEquals("C|3|100,200,300|", log());
        assertEquals("C", config());

        Start.run(run("dataState", "{\"repoId\": 999, \"status\": \"success\", \"knoDataIds\": [100]}").toJSONString());
        assertEquals("B|0||", log());
    }

    @Test
    void searchTurnsHitsIntoMemberNames() throws IOException {
        JSONArray hits = JSON.parseArray((String) Start.run(run("searchCallbackData", "{\"repoId\": 777, \"dataIds\": [200]}").toJSONString()).result);
        assertEquals(1, hits.size());
        assertEquals("金蝶软件（中国）有限公司", hits.getJSONObject(0).getString("fieldKey0"));
        assertEquals("金蝶中国", hits.getJSONObject(0).getString("fieldKey1"));
        assertEquals("org", hits.getJSONObject(0).getString("orgtype"));
        assertEquals("[]", Start.run(run("searchCallbackData", "{\"repoId\": 778, \"dataIds\": [200]}").toJSONString()).result);
    }
}
