package kd.macc.faf.datasync.exec.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algox.JobSession;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.faf.datasync.AnalysisModelFixture;
import kd.macc.faf.datasync.exec.AlgoXRecalculateExecutor;

/**
 * J13: recalculating the calculated measure ytdamount (amount accumulated within the period year) of a period from
 * the model's summary table, as FAFRecalcMeasureFormPlugin runs it per period.
 */
class DataExecRecalculateTest {

    private static void recalc(AnalysisModelFixture m, long period) {
        DataRecalculateParam param = new DataRecalculateParam();
        param.getOrgIdSet().add(m.org1);
        param.setPeriodId(period);
        JobSession session = new AlgoXRecalculateExecutor(m.model(), param).exec();
        session.commit(1, TimeUnit.MINUTES);
    }

    private static void assertRow(Map<String, BigDecimal[]> rows, String key, String amount, String ytd) {
        BigDecimal[] row = rows.get(key);
        assertEquals(0, new BigDecimal(amount).compareTo(row[0]), key + " amount");
        assertEquals(0, new BigDecimal(ytd).compareTo(row[2]), key + " ytdamount");
    }

    @Test
    void recalculationCarriesTheYearToDateForwardAndCompletesRowsMissingThisPeriod() {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        m.insertSummary(m.jan, m.accountA, m.productP1, "10", "10");
        m.insertSummary(m.jan, m.accountB, m.productP1, "3", "3");
        m.insertSummary(m.feb, m.accountA, m.productP1, "5", "0");

        recalc(m, m.feb);

        Map<String, BigDecimal[]> feb = m.summary(m.feb);
        assertEquals(2, feb.size());
        assertRow(feb, "P1|A", "5", "15");
        // no February row for B: one is added with no amount and January's year-to-date
        assertRow(feb, "P1|B", "0", "3");
        assertRow(m.summary(m.jan), "P1|A", "10", "10");
    }

    @Test
    void everyRowOfAPeriodGroupCountsInTheYearToDate() {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        m.insertSummary(m.jan, m.accountA, m.productP1, "10", "10");
        m.insertSummary(m.feb, m.accountA, m.productP1, "5", "0");
        m.insertSummary(m.feb, m.accountA, m.productP1, "2", "0");

        recalc(m, m.feb);

        BigDecimal ytd = DB.query(DBRoute.of("fias"), "select sum(fytdamount) from t_" + AnalysisModelFixture.TABLE
                + " where fperiod = ?", new Object[] {m.feb}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
        assertEquals(0, new BigDecimal("17").compareTo(ytd), String.valueOf(ytd));
    }

    @Test
    void aNewPeriodYearStartsTheYearToDateAgain() {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        m.insertSummary(m.dec, m.accountA, m.productP1, "7", "70");
        m.insertSummary(m.jan, m.accountA, m.productP1, "10", "0");

        recalc(m, m.jan);

        Map<String, BigDecimal[]> jan = m.summary(m.jan);
        assertEquals(1, jan.size(), "December's balance is not carried into a new year");
        assertRow(jan, "P1|A", "10", "10");
    }
}
