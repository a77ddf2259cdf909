package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.macc.faf.system.FAFAfterSuccessfulImportDataFormPlugin;

/**
 * J14: after rows are imported into a model's detail table (pa_dyn001_d), FAFAfterSuccessfulImportDataFormPlugin
 * summarises the imported period into the summary table. The model and its tables are those of SupplementaryDeleteTest's
 * run (without its delete, the tables with the status columns a summary writes); the import framework's part is running the plug-in on the bills read from the file.
 */
class AfterImportSummaryTest {

    @BeforeEach
    void noLocks() {
        DLock.forceUnlock(new ArrayList<>(DLock.getAllLockInfo().keySet()).toArray(new String[0]));
    }

    @AfterEach
    void dropModelTables() {
        new SupplementaryDeleteTest().dropModelTables();
    }

    /** Summary rows of a period: account -> {id, amount}. */
    static Map<Long, Object[]> summary(long period) {
        return DB.query(DBRoute.of("fias"), "select faccount, fid, famount from t_pa_dyn001 where fperiod = ?", new Object[] {period}, rs -> {
            Map<Long, Object[]> rows = new LinkedHashMap<>();
            while (rs.next()) {
                rows.put(rs.getLong(1), new Object[] {rs.getLong(2), rs.getBigDecimal(3)});
            }
            return rows;
        });
    }

    /** Detail rows of a period not yet linked to a summary row. */
    static int unsummarised(long period) {
        return DB.query(DBRoute.of("fias"), "select count(*) from t_pa_dyn001_d where fperiod = ? and fsummaryid = 0", new Object[] {period},
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void theImportedPeriodIsSummarised() throws Throwable {
        JSONObject run = SupplementaryDeleteTest.run();
        run.remove("operation");
        run.remove("register");
        for (String column : new String[] {"fcollectstatus", "foperationstatus", "fdel", "fsituationtype", "foffstatus"}) {
            run.getJSONArray("sql").add("alter table t_pa_dyn001 add column " + column + " bigint default 0");
            run.getJSONArray("sql").add("alter table t_pa_dyn001_d add column " + column + " bigint default 0");
            for (String entity : new String[] {"pa_dyn001", "pa_dyn001_d"}) {
                run.getJSONObject("entities").getJSONObject(entity).getJSONObject("columns").put(column.substring(1), column);
            }
        }
        Start.run(run.toJSONString());

        ImportContext ctx = new ImportContext("pa_dyn001_d", List.of(
                new ImportBillData(1, JSON.parseObject("{\"org\": 100, \"period\": 201, \"account\": 301, \"amount\": 7}")),
                new ImportBillData(2, JSON.parseObject("{\"org\": 100, \"period\": 201, \"account\": 302, \"amount\": 4}"))));
        new FAFAfterSuccessfulImportDataFormPlugin().execute(ctx);
        for (int i = 0; i < 100 && !DLock.getAllLockInfo().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(DLock.getAllLockInfo().isEmpty(), "the summary ends and frees the model");
        assertEquals(100, ctx.getProgress());
        assertEquals(null, ctx.getError());

        Map<Long, Object[]> summary = summary(201);
        assertEquals(2, summary.size(), summary.keySet().toString());
        assertEquals(SupplementaryDeleteTest.SUMMARY, summary.get(301L)[0]);
        assertEquals(0, new BigDecimal("57").compareTo((BigDecimal) summary.get(301L)[1]), "the existing row gets the imported amount");
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) summary.get(302L)[1]), "a new row for a new account");
        assertEquals(0, unsummarised(201), "the imported rows are linked to their summary rows");
        assertEquals(0, summary(202).size(), "a period not imported is left alone");
        assertEquals(1, unsummarised(202));
    }
}
