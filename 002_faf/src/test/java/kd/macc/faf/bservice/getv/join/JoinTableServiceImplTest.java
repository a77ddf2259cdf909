package kd.macc.faf.bservice.getv.join;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.bservice.MatchParam;

/** The join-table query of a get-value model: two source entities joined on a field, summed by the model's dimensions. */
class JoinTableServiceImplTest {

    private static final long ORG_DIM = 1000000000001L;
    private static final long PERIOD_DIM = 1000000000002L;
    private static final long REGION_DIM = 1000000000003L;
    private static final long AMOUNT = 1000000000004L;
    private static final long ORG = 10L;
    private static final long JAN = 20L;
    private static final long FEB = 21L;

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        EntityMetadataCache.clear();
        for (String baseData : new String[] {"bos_org", "bd_period", "pa_dimension", "pa_measure"}) {
            EntityMetadataCache.putDataEntityType(new BasedataEntityType(baseData));
        }
        save("bos_entityobject", "id", "bos_org", "number", "bos_org");
        save("bos_entityobject", "id", "bd_period", "number", "bd_period");
        save("bos_org", "id", ORG, "number", "O1", "name", "Org 1");
        DynamicObject jan = save("bd_period", "id", JAN, "number", "202401", "name", "2024-01");
        DynamicObject feb = save("bd_period", "id", FEB, "number", "202402", "name", "2024-02");
        save("pa_dimension", "id", ORG_DIM, "number", "org", "name", "Org", "dimensiontype", "1", "dimensionsource", "bos_org");
        save("pa_dimension", "id", PERIOD_DIM, "number", "period", "name", "Period", "dimensiontype", "1", "dimensionsource", "bd_period");
        save("pa_dimension", "id", REGION_DIM, "number", "region", "name", "Region", "dimensiontype", "3");
        save("pa_measure", "id", AMOUNT, "number", "amount", "name", "Amount");

        DynamicObject org = MemoryStore.get().load("bos_org", ORG);
        save("bill_a", "org", org, "period", jan, "cust", "C1", "amount", new BigDecimal("100"));
        save("bill_a", "org", org, "period", jan, "cust", "C2", "amount", new BigDecimal("50"));
        save("bill_a", "org", org, "period", jan, "cust", "C1", "amount", new BigDecimal("30"));
        save("bill_a", "org", org, "period", feb, "cust", "C1", "amount", new BigDecimal("999"));
        save("bill_b", "cust", "C1", "region", "East");
        save("bill_b", "cust", "C2", "region", "West");
        save("bill_b", "cust", "C1", "region", "East");
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = MemoryStore.newRow(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        MemoryStore.get().save(entity, row);
        return row;
    }

    /** The get-value model's join settings as the model form saves them (getdataconfig_tag). */
    private static String joinTableSettings() {
        JoinTableRelation relation = new JoinTableRelation();
        relation.setFirstleftbill("bill_a");
        relation.setRowMeta(new String[] {"leftbill", "leftfieldv", "rightbill", "rightfieldv"});
        relation.setDatas(new ArrayList<>(Arrays.<String[]>asList(new String[] {"bill_a", "cust", "bill_b", "cust"})));

        Map<String, String[]> rowMetaMap = new LinkedHashMap<>();
        Map<String, List<Object[]>> datasMap = new LinkedHashMap<>();
        rowMetaMap.put("entryentitydimension", new String[] {"dimension.id", "mapbill.id", "billfieldv"});
        datasMap.put("entryentitydimension", Arrays.asList(
                new Object[] {ORG_DIM, "bill_a", "org"},
                new Object[] {PERIOD_DIM, "bill_a", "period"},
                new Object[] {REGION_DIM, "bill_b", "region"}));
        rowMetaMap.put("entryentitymeasure", new String[] {"measure.id", "measuremapbill.id", "measuremapbillfieldv"});
        datasMap.put("entryentitymeasure", Arrays.<Object[]>asList(new Object[] {AMOUNT, "bill_a", "amount"}));
        rowMetaMap.put("entryentityfilter", new String[] {"filterbill.id", "filterv"});
        datasMap.put("entryentityfilter", Arrays.asList(new Object[] {"bill_a", ""}, new Object[] {"bill_b", ""}));

        MatchParam period = new MatchParam();
        period.setDimensionPk(PERIOD_DIM);
        period.setPeriodMatchscope("0");
        period.setStartPeriod(JAN);
        period.setEndPeriod(JAN);

        JoinTableDTO dto = new JoinTableDTO();
        dto.setJointablerelationv(SerializationUtils.toJsonString(relation));
        dto.setRowMetaMap(rowMetaMap);
        dto.setDatasMap(datasMap);
        dto.setPeriodMatchParam(period);
        return SerializationUtils.toJsonString(dto);
    }

    @Test
    void rowsOfThePeriodAreJoinedOnTheRelationAndSummedByDimension() {
        List<String> rows = new ArrayList<>();
        try (DataSet dataSet = new JoinTableServiceImpl(joinTableSettings()).testQuery()) {
            assertEquals(Arrays.asList("org", "period", "region", "amount"), Arrays.asList(dataSet.getRowMeta().getFieldNames()));
            for (Row row : dataSet) {
                rows.add(row.getLong("org") + "/" + row.getLong("period") + "/" + row.getString("region") + "="
                        + row.getBigDecimal("amount").stripTrailingZeros().toPlainString());
            }
        }
        rows.sort(null);
        assertEquals(Arrays.asList("10/20/East=130", "10/20/West=50"), rows);
    }
}
