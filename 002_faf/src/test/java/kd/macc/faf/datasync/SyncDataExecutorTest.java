package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.MemoryStore;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;

/**
 * J11: fetching source data into an analysis model through SyncDataExecutor, and the requests it refuses.
 */
class SyncDataExecutorTest {

    /** Kind S rows count their quantity; other kinds none. */
    private static final String QTY_OF_SALES = "{\"items\":[{\"condition\":{\"filterCondition\":{\"filterRow\":["
            + "{\"fieldName\":\"kind\",\"compareType\":\"67\",\"value\":[{\"value\":\"S\"}]}]}},"
            + "\"formula\":{\"expression\":\"qty\",\"exprDesc\":\"qty\"}}]}";

    private static void sourceRow(AnalysisModelFixture m, long period, long product, String amt1, String amt2, String qty, String kind) {
        DynamicObject row = MemoryStore.newRow("pa_src");
        row.set("org", m.org1);
        row.set("period", period);
        row.set("srcproduct", product);
        row.set("amt1", new BigDecimal(amt1));
        row.set("amt2", new BigDecimal(amt2));
        row.set("qty", new BigDecimal(qty));
        row.set("kind", kind);
        MemoryStore.get().save("pa_src", row);
    }

    private static long sourceProduct(String number) {
        DynamicObject row = MemoryStore.newRow("pa_srcproduct");
        row.set("number", number);
        row.set("name", number);
        MemoryStore.get().save("pa_srcproduct", row);
        return (Long) row.getPkValue();
    }

    /**
     * The scheme: org and period from the source's fields, product mapped from the source's product (X1 -> P1,
     * X2 -> P2), amount column-to-row (amt1 -> account A, amt2 -> account B), qty under a condition (kind S only).
     */
    private static void configureScheme(AnalysisModelFixture m, long schemeId, long x1, long x2) {
        DynamicObject srcDim = MemoryStore.newRow("pa_dimension");
        srcDim.set("number", "srcproduct");
        srcDim.set("name", "product code");
        srcDim.set("dimensiontype", "1");
        DynamicObject srcEntity = MemoryStore.newRow("bos_entityobject");
        srcEntity.set("id", "pa_srcproduct");
        srcEntity.set("number", "pa_srcproduct");
        srcDim.set("dimensionsource", srcEntity);
        srcDim.set("systemsource", "0");
        MemoryStore.get().save("pa_dimension", srcDim);
        DynamicObject mapping = MemoryStore.newRow("pa_mappingrelationship");
        mapping.set("number", "prod");
        mapping.set("name", "product mapping");
        mapping.getDynamicObjectCollection("sourcedim").addNew().set("fbasedataid", srcDim);
        mapping.getDynamicObjectCollection("targetdim").addNew().set("fbasedataid", MemoryStore.get().load("pa_dimension", m.productDim));
        DynamicObjectCollection pairs = mapping.getDynamicObjectCollection("entryentity");
        DynamicObject p1 = pairs.addNew();
        p1.set("sourcedimtext", "{\"srcproduct\":" + x1 + "}");
        p1.set("targetdimtext", "{\"product\":" + m.productP1 + "}");
        DynamicObject p2 = pairs.addNew();
        p2.set("sourcedimtext", "{\"srcproduct\":" + x2 + "}");
        p2.set("targetdimtext", "{\"product\":" + m.productP2 + "}");
        MemoryStore.get().save("pa_mappingrelationship", mapping);

        DynamicObject scheme = MemoryStore.get().load("pa_syncdataschema", schemeId);
        DynamicObjectCollection dims = scheme.getDynamicObjectCollection("dimensionmapentry");
        dimension(dims, m.orgDim, "1", "org", null);
        dimension(dims, m.periodDim, "1", "period", null);
        dimension(dims, m.accountDim, "5", null, null);
        dimension(dims, m.productDim, "2", "srcproduct", MemoryStore.get().load("pa_mappingrelationship", mapping.getPkValue()));
        DynamicObjectCollection measures = scheme.getDynamicObjectCollection("measuremapentry");
        DynamicObject amount = measures.addNew();
        amount.set("measure", MemoryStore.get().load("pa_measure", m.amount));
        amount.set("selecttype", "5");
        amount.set("condition_tag", "{\"fieldNames\":[\"amount\",\"account\"],\"fieldDataTypes\":[3,-5],"
                + "\"entryentity\":[[\"amt1\"," + m.accountA + "],[\"amt2\"," + m.accountB + "]]}");
        DynamicObject qty = measures.addNew();
        qty.set("measure", MemoryStore.get().load("pa_measure", m.qty));
        qty.set("selecttype", "1");
        qty.set("condition_tag", QTY_OF_SALES);
        MemoryStore.get().save("pa_syncdataschema", scheme);
    }

    private static void dimension(DynamicObjectCollection dims, long dimension, String selectType, String field, DynamicObject mapping) {
        DynamicObject row = dims.addNew();
        row.set("dimension", MemoryStore.get().load("pa_dimension", dimension));
        row.set("dimensionselecttype", selectType);
        row.set("dimensionfield", field);
        row.set("mappingrelationship", mapping);
    }

    /** The app's task-management service (006, out of this module's reach): takes the fetch's task registrations. */
    public static final class TaskManager {
        final List<String> registered = new CopyOnWriteArrayList<>();

        public GenericServiceResult<String> registerTask(String json) {
            registered.add(json);
            return ok();
        }

        public GenericServiceResult<String> updateTaskStatus(String json) {
            return ok();
        }

        private static GenericServiceResult<String> ok() {
            GenericServiceResult<String> result = new GenericServiceResult<>();
            result.setSuccess(true);
            result.setCode("success");
            return result;
        }
    }

    private static String await(SyncDataExecutor executor) throws InterruptedException {
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        for (int i = 0; i < 300; i++) {
            String status = cache.get("FAF|" + executor.getRequestId());
            if (status != null) {
                return status;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** qty null: not checked (column-to-row copies the other measures onto each row it makes). */
    private static void assertRow(Map<String, BigDecimal[]> rows, String key, String amount, String qty) {
        BigDecimal[] row = rows.get(key);
        assertEquals(0, new BigDecimal(amount).compareTo(row[0]), key + " amount");
        if (qty != null) {
            assertEquals(0, new BigDecimal(qty).compareTo(row[1] == null ? BigDecimal.ZERO : row[1]), key + " qty");
        }
    }

    @Test
    void fetchWritesMappedColumnToRowDetailRowsAndTheirSummary() throws Exception {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        long schemeId = m.addScheme("pa_src", true);
        long x1 = sourceProduct("X1");
        long x2 = sourceProduct("X2");
        configureScheme(m, schemeId, x1, x2);
        sourceRow(m, m.feb, x1, "10", "4", "2", "S");
        sourceRow(m, m.feb, x1, "5", "0", "3", "R");
        sourceRow(m, m.feb, x2, "7", "1", "1", "S");
        sourceRow(m, m.jan, x1, "100", "100", "100", "S");

        TaskManager tasks = new TaskManager();
        DispatchServiceHelper.registerService("macc", "faf", "TaskManagementService", tasks);

        SyncDataExecutor executor = new SyncDataExecutor(m.modelId, m.request(m.feb));
        ErrorCode started = executor.sync();
        assertEquals("success", started.getCode(), started.getMessage());
        assertEquals("summarySuccess", await(executor));
        assertEquals(1, tasks.registered.size());
        assertTrue(tasks.registered.get(0).contains("\"periodId\":" + m.feb), tasks.registered.get(0));

        Map<String, BigDecimal[]> detail = m.detail(m.feb);
        assertEquals(4, detail.size(), detail.keySet().toString());
        assertRow(detail, "P1|A", "15", "2");
        assertRow(detail, "P1|B", "4", null);
        assertRow(detail, "P2|A", "7", "1");
        assertRow(detail, "P2|B", "1", null);

        Map<String, BigDecimal[]> summary = m.summary(m.feb);
        assertEquals(4, summary.size(), summary.keySet().toString());
        assertRow(summary, "P1|A", "15", "2");
        assertRow(summary, "P1|B", "4", null);
        assertRow(summary, "P2|A", "7", "1");
        assertRow(summary, "P2|B", "1", null);
        assertEquals(0, m.summary(m.jan).size(), "only the requested period is fetched");
    }

    @Test
    void refusedWhenTheModelHasNoEnabledScheme() throws Exception {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        m.addScheme("pa_src", false);

        ErrorCode result = new SyncDataExecutor(m.modelId, m.request(m.feb)).sync();

        assertEquals("fail_01", result.getCode());
    }

    @Test
    void refusedWhenThePeriodIsClosedForTheOrg() throws Exception {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        m.addScheme("pa_src", true);
        DynamicObject ctrl = MemoryStore.newRow("pa_accperiodlock");
        ctrl.set("analysismodel", m.modelId);
        ctrl.set("choseorg", m.org1);
        ctrl.set("period", m.feb);
        ctrl.set("isopen", false);
        MemoryStore.get().save("pa_accperiodlock", ctrl);

        ErrorCode result = new SyncDataExecutor(m.modelId, m.request(m.feb)).sync();

        assertEquals("forbidden", result.getCode());
    }

    @Test
    void refusedWhenOneOfThePeriodsHasAPendingAdjustment() throws Exception {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        m.addScheme("pa_src", true);
        DynamicObject adjust = MemoryStore.newRow("pa_dataadjust");
        adjust.set("analysismodel", m.modelId);
        adjust.set("period", m.feb);
        adjust.set("createorg", m.org1);
        adjust.set("billstatus", "B");
        adjust.set("adjuststatus", "1");
        adjust.getDynamicObjectCollection("summaryentry").addNew().set("adjtype", "0");
        MemoryStore.get().save("pa_dataadjust", adjust);
        kd.macc.faf.dto.DataExtractingDTO request = new kd.macc.faf.dto.DataExtractingDTO(Collections.singleton(m.org1), "1",
                null, null, "bd_period", new java.util.HashSet<>(List.of(m.jan, m.feb)), "org", "period");

        ErrorCode result = new SyncDataExecutor(m.modelId, request).valid();

        assertEquals("fail_08", result.getCode(), result.getMessage());
    }

    @Test
    void refusedWhileAnotherTaskHoldsTheModelLock() throws Exception {
        AnalysisModelFixture m = AnalysisModelFixture.create();
        m.addScheme("pa_src", true);
        ModelDLock other = ModelDLock.create(m.model(), ModelLockType.LOCK_SYNCDATA);
        other.setOrgAndPeriod(Collections.singletonList(m.org1), Collections.singleton(m.jan));
        other.lock();
        try {
            ErrorCode result = new SyncDataExecutor(m.modelId, m.request(m.feb)).sync();
            assertEquals("fail", result.getCode());
            assertTrue(result.getMessage().startsWith("分析模型已有执行中的任务"), result.getMessage());
        } finally {
            other.unlock();
        }
    }
}
