package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * J36: index values calculated into an index model's table (faf_indexmodelsyncdata, FAFIndexModelSyncDataFormPlugin with
 * IndexModelSyncDataExecutor), after the table was created in the create-table dialog (J34).
 */
class IndexModelDataTest {

    @BeforeEach
    void calculateWithoutCache() {
        EntityMetadataCache.clear();
        SystemParamServiceHelper.saveAppParameter("1FAFAPP", "use_culccache", false);
        DB.execute(DBRoute.of("fias"), "DROP TABLE IF EXISTS t_faf_dyiim01");
    }

    @AfterEach
    void resetParameters() {
        SystemParamServiceHelper.saveAppParameter("1FAFAPP", "use_culccache", null);
        DB.execute(DBRoute.of("fias"), "DROP TABLE IF EXISTS t_faf_dyiim01");
        EntityMetadataCache.clear();
    }

    @Test
    void theIndexOfEachOrgAndPeriodIsWrittenToTheModelTable() throws IOException, InterruptedException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j36-index-model-data.json"));
        FormView view = FormRuns.view(outcome);
        ProgressBar bar = view.getControl("progressbarap");
        assertEquals("执行完成。", view.getModel().getValue("executioninfo"), outcome.printed.toString());
        assertEquals("4", view.getModel().getValue("viewstatus"));
        assertEquals(100, bar.getPercent());

        List<String> rows = DB.query(DBRoute.of("fias"),
                "select forg, fperiod, findex_pk, findex_valuetype, findex_value from t_faf_dyiim01 order by fperiod",
                (ResultSetHandler<List<String>>) rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1) + "/" + rs.getLong(2) + "/" + rs.getLong(3) + "/" + rs.getString(4) + "/"
                                + rs.getBigDecimal(5).stripTrailingZeros().toPlainString());
                    }
                    return list;
                });
        assertEquals(List.of("100/701/13001/00/-5", "100/702/13001/00/8"), rows);
    }
}
