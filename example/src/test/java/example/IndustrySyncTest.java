package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** J46: IndustryFetchData.fetchData syncs listed companies' indicators for a quarter end from DAAS into faf_ind_sync_data. */
class IndustrySyncTest {

    @Test
    void eachCompanysQuarterIndicatorIsStoredForThePeriod() throws IOException {
        JSONObject run = FormRuns.sample("j46-industry-sync.json");
        assertEquals(List.of("4621 4601 Q roe 12.3400%", "4622 4601 Q roe 8.1500%"), stored(run));

        // a value that is no number is stored as it came, and the others still are
        run.getJSONObject("daas").getJSONArray("indexQuery").getJSONObject(1).put("roe", "--");
        assertEquals(List.of("4621 4601 Q roe 12.3400%", "4622 4601 Q roe --"), stored(run));
    }

    private static List<String> stored(JSONObject run) {
        List<DynamicObject> rows = Start.run(run.toJSONString()).changed("faf_ind_sync_data");
        return rows.stream().map(r -> r.getLong("listed_company") + " " + r.getLong("period") + " " + r.getString("change_type") + " "
                + r.getString("index_number") + " " + r.getString("current_period")).sorted().toList();
    }
}
