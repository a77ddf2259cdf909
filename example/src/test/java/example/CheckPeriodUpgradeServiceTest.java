package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.service.upgrade.UpgradeResult;

/** J17: CheckPeriodUpgradeService run as the upgrade framework runs it, after the upgrade's SQL. */
class CheckPeriodUpgradeServiceTest {

    @AfterEach
    void forgetMetadata() throws IOException {
        ServiceRuns.forget("j17-upgrade-period-lock.json");
    }


    static List<String> locks() {
        return DB.query(DBRoute.of("fias"), "select fanalysismodelid, forgid, fperiodid, fstartdate, fisopen from t_pa_accperiodlock"
                + " order by fanalysismodelid, forgid, fperiodid",
                (ResultSetHandler<List<String>>) rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + "/" + rs.getLong(2) + "/" + rs.getLong(3) + "/" + Start.format(rs.getTimestamp(4)) + "/" + rs.getString(5));
                    }
                    return rows;
                });
    }

    @Test
    void modelsWithoutLockRecordsGetOneOpenRecordPerOrgAndPeriod() throws IOException {
        Start.Outcome outcome = Start.run(FormRuns.sample("j17-upgrade-period-lock.json").toJSONString());
        UpgradeResult result = (UpgradeResult) outcome.result;
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("ModeId:2003--t_pa_m03_d is not existed"));
        assertFalse(result.getLog().contains("ModeId:2002"));
        assertEquals(List.of("2001/100/701/2024-01-01/1", "2001/100/702/2024-02-01/1", "2001/200/702/2024-02-01/1", "2002/100/701/null/0"), locks());
        assertTrue(outcome.printed.toString().contains("upgrade CheckPeriodUpgradeService: success"));
    }

    @Test
    void aFailingUpgradeReportsItsError() throws IOException {
        JSONObject run = FormRuns.sample("j17-upgrade-period-lock.json");
        run.getJSONObject("upgrade").getJSONArray("sql").set(5, "drop table if exists t_pa_accperiodlock");
        run.getJSONObject("upgrade").getJSONArray("sql").remove(run.getJSONObject("upgrade").getJSONArray("sql").size() - 1);
        run.getJSONObject("upgrade").remove("show");
        UpgradeResult result = (UpgradeResult) Start.run(run.toJSONString()).result;
        assertFalse(result.isSuccess());
        assertEquals("error", result.getEl());
        assertTrue(result.getErrorInfo().startsWith("CheckPeriodUpgradePlugin upgrade failed! error:"));
        assertTrue(result.getErrorInfo().contains("t_pa_accperiodlock"));
    }
}
