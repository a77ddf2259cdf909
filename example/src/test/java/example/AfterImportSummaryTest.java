package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * J14: after rows are imported into a model's detail table (pa_dyn001_d), FAFAfterSuccessfulImportDataFormPlugin
 * summarises the imported period into the summary table (the start's "batchImport").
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
    void theImportedPeriodIsSummarised() throws IOException {
        Start.Outcome outcome = Start.run(FormRuns.sample("j14-after-import.json").toJSONString());
        ImportContext ctx = (ImportContext) outcome.result;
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
