package kd.macc.faf.datasync.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.faf.datasync.AnalysisModelFixture;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.util.AnalysisModelHashUtil;

/**
 * J14: after hand-entered rows are imported into a model's detail table, AlgoXIncrementSummaryExecutor summarises them
 * into the summary table (as FAFAfterSuccessfulImportDataFormPlugin runs it for each imported period).
 */
class IncrementSummaryTest {

    @Test
    void importedRowsAreAddedToTheirSummaryRowOrGetANewOne() {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        long existing = m.insertSummary(m.feb, m.accountA, m.productP1, "10", "10");
        DB.update(DBRoute.of("fias"), "update t_" + AnalysisModelFixture.TABLE + " set fdimhash = ? where fid = ?",
                hash(m, m.accountA, m.productP1), existing);
        long old = m.insertDetail(m.feb, m.accountA, m.productP1, "10", existing);
        long imported1 = m.insertDetail(m.feb, m.accountA, m.productP1, "2.5", 0L);
        long imported2 = m.insertDetail(m.feb, m.accountB, m.productP2, "4", 0L);

        DataSyncParams params = new DataSyncParams();
        params.setOrgIdSet(Set.of(m.org1));
        params.setPeriodIdSet(Set.of(m.feb));
        params.setTimeType("1");
        new AlgoXIncrementSummaryExecutor(m.model(), params).exec().commit(1, TimeUnit.MINUTES);

        Map<String, BigDecimal[]> summary = m.summary(m.feb);
        assertEquals(2, summary.size(), summary.keySet().toString());
        assertEquals(0, new BigDecimal("12.5").compareTo(summary.get("P1|A")[0]), "the existing row holds old and imported amounts");
        assertEquals(0, new BigDecimal("4").compareTo(summary.get("P2|B")[0]));

        Map<Long, Long> links = m.detailSummaryIds(m.feb);
        assertEquals(existing, links.get(old));
        assertEquals(existing, links.get(imported1));
        assertNotEquals(0L, links.get(imported2));
        assertNotEquals(existing, links.get(imported2));
    }

    /** The dimension hash of a row (period left out), as the summary computes it. */
    private static String hash(AnalysisModelFixture m, long account, long product) {
        return AnalysisModelHashUtil.calculateDimHash(Map.of("org", m.org1, "account", account, "product", product),
                List.of("org", "account", "product"));
    }
}
