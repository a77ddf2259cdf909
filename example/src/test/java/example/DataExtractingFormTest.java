package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.FormView;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;

/**
 * J11: the data extraction form (FAFDataExtractingFormPlugin) fetches the model's scheme for one org and period; the
 * rows land in the model's detail and summary tables.
 */
class DataExtractingFormTest {

    /** The fetch runs on after the click; its progress message ends in "summarySuccess" or an error. */
    static String awaitFetch(String requestId) throws InterruptedException {
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        for (int i = 0; i < 100; i++) {
            String message = cache.get("FAF|" + requestId);
            if (message != null && (message.equals("summarySuccess") || message.startsWith("error") || message.startsWith("success:"))) {
                return message;
            }
            Thread.sleep(50);
        }
        return cache.get("FAF|" + requestId);
    }

    static List<String> rows(String sql) {
        return DB.query(DBRoute.of("fias"), sql, (ResultSetHandler<List<String>>) rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + "/" + rs.getLong(2) + "/" + rs.getString(3) + "/"
                        + rs.getBigDecimal(4).stripTrailingZeros().toPlainString());
            }
            return rows;
        });
    }

    @AfterEach
    void forgetMetadata() throws IOException {
        ServiceRuns.forget("j11-data-extracting.json");
    }

    static FormView run(JSONObject run) {
        return FormRuns.view(FormRuns.run(run));
    }

    @Test
    void fetchingOneOrgAndPeriodFillsTheModel() throws IOException, InterruptedException {
        FormView view = run(AnalysisModelTablesTest.sample("j11-data-extracting.json"));
        String requestId = view.getPageCache().get("syncTaskId");
        assertEquals("数据获取中", view.getModel().getValue("statusinfo"), view.getRequests().toString());
        assertEquals("summarySuccess", awaitFetch(requestId));
        assertEquals(List.of("100/702/A/90", "100/702/B/52"),
                rows("select forg, fperiod, fproduct, famount from t_pa_m01_d order by fproduct"));
        assertEquals(List.of("100/702/A/90", "100/702/B/52"),
                rows("select forg, fperiod, fproduct, famount from t_pa_m01 order by fproduct"));
    }

    @Test
    void aModelWithoutAnEnabledSchemeIsRefused() throws IOException {
        JSONObject run = AnalysisModelTablesTest.sample("j11-data-extracting.json");
        run.getJSONObject("rows").getJSONArray("pa_syncdataschema").getJSONObject(0).put("enable", "0");
        FormView view = run(run);
        assertTrue(view.getRequests().contains("showTipNotification 请按要求配置取数方案。"), view.getRequests().toString());
        assertEquals(null, view.getPageCache().get("syncTaskId"));
    }
}
