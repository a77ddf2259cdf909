package kd.macc.faf.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/**
 * J46: syncing listed companies' financial indicators for a quarter end from DAAS into faf_ind_sync_data.
 */
class IndustryTaskTest {

    private static long save(String entity, Map<String, Object> values) {
        DynamicObject row = MemoryStore.newRow(entity);
        values.forEach(row::set);
        MemoryStore.get().save(entity, row);
        return (Long) row.getPkValue();
    }

    @Test
    void quarterIndicatorsOfEachCompanyAreStoredForThePeriod() {
        MemoryStore.get().clear();
        IndustryUtil.clear();
        long period = save("pa_analysisperiod", Map.of("ymonth", 202403, "name", "2024-03"));
        long industry = save("faf_sywg_industry", Map.of("number", "801010", "name", "farming"));
        long company = save("faf_listed_company", Map.of("number", "600000", "name", "Company A", "industry_number", "801010",
                "industry_name", "farming"));
        save("faf_agentindex", Map.of("number", "roe", "name", "ROE", "datatype", "percent"));
        JSONObject indicators = new JSONObject();
        indicators.put("thscode", "600000");
        indicators.put("report_date", "20240331");
        indicators.put("change_type", "Q");
        indicators.put("roe", "0.1234");
        IndustryUtil.register("indexQuery", indicators);

        new IndustryTask(List.of("Q"), List.of("2"), "20240331", "20231231", "20230331", List.of(), List.of()).run();

        List<DynamicObject> rows = MemoryStore.get().query("faf_ind_sync_data", null);
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("roe", row.getString("index_number"));
        assertEquals("Q", row.getString("change_type"));
        assertEquals(period, row.getLong("period"));
        assertEquals(company, row.getLong("listed_company"));
        assertEquals(industry, row.getLong("sw_industry"));
        assertEquals("12.3400%", row.getString("current_period"), "a percent indicator is stored as a percentage");
    }
}
