package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** J46: IndustryFetchData.fetchData syncs listed companies' indicators for a quarter end from DAAS into faf_ind_sync_data. */
class IndustrySyncTest {

    @Test
    void eachCompanysQuarterIndicatorIsStoredForThePeriod() throws IOException {
        List<DynamicObject> rows = Start.run(FormRuns.sample("j46-industry-sync.json").toJSONString()).changed("faf_ind_sync_data");
        assertEquals(List.of("4621 4601 Q roe 12.3400%", "4622 4601 Q roe 8.1500%"), rows.stream()
                .map(r -> r.getLong("listed_company") + " " + r.getLong("period") + " " + r.getString("change_type") + " "
                        + r.getString("index_number") + " " + r.getString("current_period")).sorted().toList());
    }
}
