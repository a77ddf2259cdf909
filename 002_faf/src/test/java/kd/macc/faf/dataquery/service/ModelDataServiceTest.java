package kd.macc.faf.dataquery.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.dataquery.dto.DataColumn;
import kd.macc.faf.dataquery.dto.DataQueryParam;
import kd.macc.faf.dataquery.dto.DataQueryResult;

/** A model's summary rows for another app: filtered by dimension values, with the asked columns, cached for paging. */
class ModelDataServiceTest {

    private static final long MODEL = 100L;
    private static final long INDEX = 300L;
    private static final String TABLE = "pa_dyn001";

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        EntityMetadataCache.clear();
        for (String baseData : new String[] {"bos_org", "bd_period", "pa_dimension", "pa_measure"}) {
            EntityMetadataCache.putDataEntityType(new BasedataEntityType(baseData));
        }
        save("bos_entityobject", "id", "bos_org", "number", "bos_org");
        save("bos_org", "id", 10L, "number", "O1", "name", "Org 1");
        save("bos_org", "id", 11L, "number", "O2", "name", "Org 2");
        save("pa_dimension", "id", 1L, "number", "org", "name", "Org", "dimensiontype", "1", "dimensionsource", "bos_org");
        save("bd_period", "id", 20L, "number", "202401", "name", "2024-01");
        save("bos_entityobject", "id", "bd_period", "number", "bd_period");
        save("pa_dimension", "id", 2L, "number", "region", "name", "Region", "dimensiontype", "3");
        save("pa_dimension", "id", 5L, "number", "period", "name", "Period", "dimensiontype", "1", "dimensionsource", "bd_period");
        save("pa_measure", "id", 3L, "number", "amount", "name", "Amount", "measuretype", "1");
        save("pa_measure", "id", 4L, "number", "qty", "name", "Quantity", "measuretype", "1");

        DynamicObject model = MemoryStore.newRow("pa_analysismodel");
        model.set("id", MODEL);
        model.set("number", "M1");
        model.set("name", "Model 1");
        model.set("version", "1");
        model.set("databasetype", "faf");
        model.set("tablenumber", "dyn001");
        model.set("tablename", "Model 1 data");
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        DynamicObject org = dims.addNew();
        org.set("dimension", 1L);
        org.set("necessity_dim", "0");
        DynamicObject period = dims.addNew();
        period.set("dimension", 5L);
        period.set("necessity_dim", "1");
        dims.addNew().set("dimension", 2L);
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", 3L);
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", 4L);
        MemoryStore.get().save("pa_analysismodel", model);
        save("bos_entityobject", "id", "meta1", "number", TABLE);
        save("bos_entityobject", "id", "meta2", "number", TABLE + "_d");

        save("pa_fasindex", "id", INDEX, "number", "I1", "name", "Amount index", "category", "0", "modeltype", "0",
                "model", MODEL, "aggregate", "sum", "aggmeasure", 3L);

        DynamicObject org1 = MemoryStore.get().load("bos_org", 10L);
        DynamicObject org2 = MemoryStore.get().load("bos_org", 11L);
        DynamicObject jan = MemoryStore.get().load("bd_period", 20L);
        save(TABLE, "org", org1, "period", jan, "region", "East", "amount", new BigDecimal("100"), "qty", new BigDecimal("1"));
        save(TABLE, "org", org1, "period", jan, "region", "West", "amount", new BigDecimal("50"), "qty", new BigDecimal("2"));
        save(TABLE, "org", org2, "period", jan, "region", "East", "amount", new BigDecimal("70"), "qty", new BigDecimal("3"));
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = MemoryStore.newRow(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        MemoryStore.get().save(entity, row);
        return row;
    }

    private static DataQueryParam param() {
        DataQueryParam param = new DataQueryParam();
        param.setModelId(MODEL);
        param.setFasIndexId(INDEX);
        return param;
    }

    private static List<String> cachedRows(DataQueryResult result) {
        CachedDataSet cached = Algo.getCacheDataSet(result.getDataCacheId());
        List<String> rows = new ArrayList<>();
        for (Row row : cached.getList(0, cached.getRowCount())) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < cached.getRowMeta().getFieldCount(); i++) {
                Object v = row.get(i);
                values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            rows.add(String.join("/", values));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    void rowsOfTheFilteredMembersComeWithTheAskedColumnsOnly() {
        DataQueryParam param = param();
        param.setDimFilters(Collections.singletonMap("org", new Object[] {"10"}));
        param.setExcludeDimNums("period,region");
        param.setMeasureNumbers("amount");

        DataQueryResult result = new ModelDataService().querySummaryData(param);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(2, result.getTotal());
        assertEquals(List.of("org.name", "amount"),
                result.getColumns().stream().map(DataColumn::getNumber).collect(Collectors.toList()));
        assertEquals(List.of("Org 1/100", "Org 1/50"), cachedRows(result));
    }

    @Test
    void topCapsTheRowsButNotTheTotalAndUnknownDimensionsAreRefused() {
        DataQueryParam param = param();
        param.setTop(1);
        DataQueryResult top = new ModelDataService().querySummaryData(param);
        assertEquals(3, top.getTotal());
        assertEquals(1, Algo.getCacheDataSet(top.getDataCacheId()).getRowCount());

        DataQueryParam unknown = param();
        unknown.setDimFilters(Collections.singletonMap("customer", new Object[] {"C1"}));
        DataQueryResult refused = new ModelDataService().querySummaryData(unknown);
        assertFalse(refused.isSuccess());
        assertEquals("维度编号customer不存在。", refused.getMessage());
    }
}
