package kd.macc.faf.datasync.exec.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * The reduce functions of the summary (SyncDataToSumGroupReduceFunction: detail rows get their summary row's id, one
 * summary row per dimension group) and of the incremental summary (IncrementSummaryCoGroupFunction: an existing
 * summary row is kept and recomputed, a new group gets a new summary row).
 */
class SummaryReduceFunctionsTest {

    private static final RowMeta META = new RowMeta(
            new String[] {"id", "dimhash", "operationstatus", "collectstatus", "org", "period", "acct", "m1", "summaryid"},
            new DataType[] {DataType.LongType, DataType.StringType, DataType.LongType, DataType.LongType, DataType.LongType,
                DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.LongType});

    private static Object[] row(long id, String hash, long org, long period, String acct, String m1, long summaryId) {
        return new Object[] {id, hash, 0L, 0L, org, period, acct, m1 == null ? null : new BigDecimal(m1), summaryId};
    }

    private static DataSetX input(JobSession session, Object[]... rows) {
        return session.fromInput(new DataSetInput(new MemoryDataSet(META, Arrays.asList(rows))));
    }

    private static List<Object[]> run(JobSession session, DataSetX dsx) {
        List<Object[]> written = new ArrayList<>();
        RowMeta meta = dsx.getRowMeta();
        dsx.output(new CustomizedOutput() {
            @Override
            public RowMeta getRowMeta() {
                return meta;
            }

            @Override
            public boolean isSingleParallel() {
                return true;
            }

            @Override
            public void open() {
            }

            @Override
            public void write(Object[] row) {
                written.add(row);
            }

            @Override
            public void close() {
            }
        });
        session.commit(1, java.util.concurrent.TimeUnit.MINUTES);
        written.sort(Comparator.comparing(r -> (Long) r[0]));
        return written;
    }

    @Test
    void summaryGroupsDetailRowsByDimensionsAndLinksThemToTheirSummaryRow() {
        JobSession session = AlgoX.createSession("t", "t");
        DataSetX detail = input(session,
                row(1L, "h1", 100L, 7L, "A", "10", 0L),
                row(2L, "h1", 100L, 7L, "A", "5.5", 0L),
                row(3L, "h2", 100L, 7L, "B", null, 0L));
        DataSetX grouped = detail.groupBy(new String[] {"org", "period", "acct"})
                .reduceGroup(new SyncDataToSumGroupReduceFunction(detail.getRowMeta(), List.of("m1")));
        List<Object[]> rows = run(session, grouped);

        List<Object[]> sums = rows.stream().filter(r -> Long.valueOf(1L).equals(r[3])).collect(Collectors.toList());
        List<Object[]> details = rows.stream().filter(r -> Long.valueOf(0L).equals(r[3])).collect(Collectors.toList());
        assertEquals(2, sums.size());
        assertEquals(3, details.size());

        Object[] sumA = sums.stream().filter(r -> "A".equals(r[6])).findFirst().orElseThrow();
        Object[] sumB = sums.stream().filter(r -> "B".equals(r[6])).findFirst().orElseThrow();
        assertEquals(0, new BigDecimal("15.5").compareTo((BigDecimal) sumA[7]));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) sumB[7]), "a group of empty measures sums to zero");
        assertEquals(1L, sumA[8], "summary rows are marked summaryid = 1");
        assertEquals(0L, sumA[2], "summary rows are not used by any operation yet");
        assertNotEquals(1L, sumA[0]);

        // detail rows keep their ids and point at the id of their group's summary row
        assertEquals(sumA[0], details.get(0)[8]);
        assertEquals(sumA[0], details.get(1)[8]);
        assertEquals(sumB[0], details.get(2)[8]);
    }

    @Test
    void incrementSummaryKeepsAnExistingSummaryRowAndAddsOneForANewGroup() {
        JobSession session = AlgoX.createSession("t", "t");
        DataSetX increment = input(session,
                row(11L, "h1", 100L, 7L, "A", "4", 0L),
                row(12L, "h1", 100L, 7L, "A", "6", 0L),
                row(13L, "h3", 100L, 7L, "C", "1", 0L));
        DataSetX existing = input(session, row(500L, "h1", 100L, 7L, "A", "999", 0L));
        List<String> dims = List.of("org", "period", "acct");
        DataSetX co = increment.coGroup(existing, new IncrementSummaryCoGroupFunction(increment.getRowMeta(), dims, List.of("m1")))
                .on("dimhash", "dimhash");
        List<Object[]> rows = run(session, co);

        Object[] kept = rows.stream().filter(r -> Long.valueOf(500L).equals(r[0])).findFirst().orElseThrow();
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) kept[7]), "recomputed from the detail rows, not added to 999");
        assertEquals(0L, kept[8], "an existing summary row is updated (summaryid = 0)");
        assertEquals(1L, kept[3]);

        Object[] added = rows.stream().filter(r -> "C".equals(r[6]) && Long.valueOf(1L).equals(r[3])).findFirst().orElseThrow();
        assertEquals(1L, added[8], "a new group's summary row is inserted (summaryid = 1)");
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) added[7]));

        List<Object[]> details = rows.stream().filter(r -> Long.valueOf(0L).equals(r[3])).collect(Collectors.toList());
        assertEquals(3, details.size());
        assertEquals(500L, details.get(0)[8]);
        assertEquals(500L, details.get(1)[8]);
        assertEquals(added[0], details.get(2)[8]);
    }
}
