package kd.macc.faf.fas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoCalculateServiceImpl;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;

/** J32/J33: a composite index (margin rate) over two summed indexes, grouped by org, on rows in the store. */
class FAFIndexServiceFactoryTest {

    private static final String ENTITY = "faf_test_sales";

    private static void sale(long org, String amount, String cost) {
        DynamicObject row = MemoryStore.newRow(ENTITY);
        row.set("org", org);
        row.set("amount", new BigDecimal(amount));
        row.set("cost", new BigDecimal(cost));
        MemoryStore.get().save(ENTITY, row);
    }

    private static FAFElementaryIndex sum(FAFIndex root, long pk, String number, String measure) {
        FAFElementaryIndex index = new FAFElementaryIndex(root, pk);
        index.setNumber(number);
        index.setName(number);
        index.setModel(new IndexSourceModel() {
            @Override
            public String getModelType() {
                return "0";
            }

            @Override
            public String getEntitynumber() {
                return ENTITY;
            }
        });
        index.setAggregate(FAFIndexAggregateEnum.SUM.getCode());
        index.setAggregateobject("A");
        index.setAggmeasure(measure);
        return index;
    }

    private static FAFCompositeIndex marginRate() {
        FAFCompositeIndex margin = new FAFCompositeIndex(null, 9L);
        margin.setNumber("margin");
        margin.setName("margin rate");
        margin.setIndexformula("(rev - cost) / rev");
        margin.setComparisonTypeList(Collections.singletonList("00"));
        margin.setIncludeProcess(false);
        margin.getParamsGrouperFields().add("org");
        Map<String, FAFIndex> elementary = new LinkedHashMap<>();
        elementary.put("rev", sum(margin, 1L, "rev", "amount"));
        elementary.put("cost", sum(margin, 2L, "cost", "cost"));
        margin.setElementaryIndexMap(elementary);
        Map<String, FAFIndex> all = new HashMap<>(elementary);
        all.put("margin", margin);
        margin.setAllIndexMap(all);
        return margin;
    }

    private static void parameter(String key, Boolean value) {
        SystemParamServiceHelper.saveAppParameter(AppMetadataCache.getAppInfo("faf").getId(), key, value);
    }

    @AfterEach
    void resetParameters() {
        parameter("use_culcalgox", null);
        parameter("use_culccache", null);
    }

    @Test
    void calculatesCompositeIndexWithAlgoXAndAlgo() {
        MemoryStore.get().clear();
        DynamicObject app = MemoryStore.newRow("bos_devportal_bizapp");
        app.set("id", 880L);
        app.set("number", "faf");
        MemoryStore.get().save("bos_devportal_bizapp", app);
        sale(1, "100", "60");
        sale(1, "50", "30");
        sale(2, "80", "100");

        // no result cache, so each engine calculates
        parameter("use_culccache", false);
        for (Boolean algoX : new Boolean[] {true, false}) {
            parameter("use_culcalgox", algoX);
            ICalculateService service = FAFIndexServiceFactory.getCalculateService();
            assertTrue(algoX ? service instanceof FAFIndexAlgoxCalculateServiceImpl : service instanceof FAFIndexAlgoCalculateServiceImpl);

            Map<String, Object> result = service.commit(marginRate());
            Map<Long, BigDecimal> byOrg = new HashMap<>();
            try (DataSet dataSet = Algo.getCacheDataSet((String) result.get("cacheId")).toDataSet(Algo.create("test"), false)) {
                for (Row row : dataSet) {
                    byOrg.put(row.getLong("org"), row.getBigDecimal("_c00_"));
                }
            }
            assertEquals(2, byOrg.size(), "algoX " + algoX);
            assertEquals(0, new BigDecimal("0.4").compareTo(byOrg.get(1L)), "algoX " + algoX + ": " + byOrg);
            assertEquals(0, new BigDecimal("-0.25").compareTo(byOrg.get(2L)), "algoX " + algoX + ": " + byOrg);
        }
    }
}
