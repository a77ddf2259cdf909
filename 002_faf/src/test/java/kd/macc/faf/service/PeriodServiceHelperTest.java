package kd.macc.faf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.service.bean.PeriodCtrlResult;

/** J16: a model's period locks per org x period are opened, closed and checked in date order. */
class PeriodServiceHelperTest {

    private static final long MODEL = 5L;
    private static final long ORG = 101L;

    private long jan;
    private long feb;

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        EntityMetadataCache.clear();
        RequestContext.get().setCurrUserId(10L);
        save("bd_period_type", "id", 7L, "number", "01", "name", "自然年度");
        save("pa_analysismodel", "id", MODEL, "number", "M01", "periodtype", 7L);
        period(1001L, date(1, 1), date(1, 31));
        period(1002L, date(2, 1), date(2, 29));
        period(1003L, date(3, 1), date(3, 31));
        jan = lock(1001L, date(1, 1), date(1, 31), false);
        feb = lock(1002L, date(2, 1), date(2, 29), false);
    }

    private static void save(String entity, Object... fieldValues) {
        DynamicObject row = MemoryStore.newRow(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        MemoryStore.get().save(entity, row);
    }

    private static void period(long id, Date begin, Date end) {
        save("bd_period", "id", id, "periodtype", 7L, "begindate", begin, "enddate", end, "isadjustperiod", false);
    }

    private static Date date(int month, int day) {
        return new GregorianCalendar(2024, month - 1, day).getTime();
    }

    private static long lock(long period, Date start, Date end, boolean open) {
        DynamicObject row = MemoryStore.newRow("pa_accperiodlock");
        row.set("analysismodel", MODEL);
        row.set("analysissystem", 3L);
        row.set("choseorg", ORG);
        row.set("period", period);
        row.set("periodtype", "bd_period");
        row.set("startdate", start);
        row.set("enddate", end);
        row.set("isopen", open);
        MemoryStore.get().save("pa_accperiodlock", row);
        return (Long) row.getPkValue();
    }

    private static boolean isOpen(long pk) {
        return MemoryStore.get().load("pa_accperiodlock", pk).getBoolean("isopen");
    }

    @Test
    void periodsOpenFromTheLatestBackAndCloseFromTheEarliestOn() {
        assertFalse(PeriodServiceHelper.openPeriod(jan), "a later period is still closed");
        assertFalse(isOpen(jan));
        assertTrue(PeriodServiceHelper.openPeriod(feb));
        assertTrue(PeriodServiceHelper.openPeriod(jan));
        assertTrue(isOpen(jan) && isOpen(feb));
        assertEquals(10L, MemoryStore.get().load("pa_accperiodlock", jan).getLong("modifier"));

        assertFalse(PeriodServiceHelper.closePeriod(feb), "an earlier period is still open");
        assertTrue(isOpen(feb));
        assertTrue(PeriodServiceHelper.closePeriod(jan));
        assertFalse(isOpen(jan));
        assertTrue(PeriodServiceHelper.closePeriod(feb));
        assertFalse(isOpen(feb));
    }

    @Test
    void closingAPeriodAddsClosedLocksForThePeriodsMissingBeforeIt() {
        MemoryStore.get().delete("pa_accperiodlock", feb);
        long mar = lock(1003L, date(3, 1), date(3, 31), true);
        assertTrue(PeriodServiceHelper.checkSingle(MODEL, ORG, 1002L));

        assertTrue(PeriodServiceHelper.closePeriod(mar));
        assertFalse(PeriodServiceHelper.checkSingle(MODEL, ORG, 1003L));
        assertFalse(PeriodServiceHelper.checkSingle(MODEL, ORG, 1002L), "the gap is closed too");
        assertEquals(3, MemoryStore.get().query("pa_accperiodlock", null).size());
    }

    @Test
    void aPeriodIsOpenUnlessItsLockIsClosedAndAMissingLockCountsAsOpen() {
        assertFalse(PeriodServiceHelper.checkSingle(MODEL, ORG, 1001L));
        assertTrue(PeriodServiceHelper.checkSingle(MODEL, ORG, 1003L));
        assertTrue(PeriodServiceHelper.openPeriod(feb));
        assertTrue(PeriodServiceHelper.checkSingle(MODEL, ORG, 1002L));
        assertTrue(PeriodServiceHelper.checkSingle(MODEL, 102L, 1001L), "other orgs have no lock");
    }

    @Test
    void checkingManyOrgPeriodPairsListsTheClosedOnes() {
        PeriodServiceHelper.openPeriod(feb);
        List<Map<Long, Long>> pairs = Arrays.asList(Collections.singletonMap(ORG, 1001L),
                Collections.singletonMap(ORG, 1002L));
        PeriodCtrlResult result = PeriodServiceHelper.checkPeriodOrgTuple(MODEL, pairs, false);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getCloseItems().size());
        assertEquals(1001L, result.getCloseItems().get(0).getPeriodId());
        assertEquals(ORG, result.getCloseItems().get(0).getOrgId());

        PeriodServiceHelper.openPeriod(jan);
        assertTrue(PeriodServiceHelper.checkPeriodOrgTuple(MODEL, pairs, false).isSuccess());
        assertFalse(PeriodServiceHelper.checkPeriodOrgList(MODEL, Collections.singletonList(ORG),
                Collections.emptyList(), false), "no periods given");
    }
}
