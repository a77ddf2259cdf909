package kd.macc.faf.designer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J7: an analysis model's summary and detail tables made from its dimensions and measures, altered and dropped. */
class ModelMetaDesignerTest {

    private static final DBRoute ROUTE = DBRoute.of("faf");

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        EntityMetadataCache.clear();
        DB.clear();
        RequestContext.get().setCurrUserId(10L);
        EntityMetadataCache.putDataEntityType(new BasedataEntityType("pa_dimension"));
        EntityMetadataCache.putDataEntityType(new BasedataEntityType("pa_measure"));
        save("bos_devportal_bizapp", "id", "faf-app", "number", "faf", "dbroute", "faf");
        DynamicObject orgEntity = save("bos_entityobject", "id", "bos_org", "number", "bos_org");
        DynamicObject periodEntity = save("bos_entityobject", "id", "bd_period", "number", "bd_period");
        DynamicObject org = save("pa_dimension", "id", 910L, "number", "org", "name", "组织",
                "dimensiontype", "1", "dimensionsource", orgEntity);
        DynamicObject period = save("pa_dimension", "id", 911L, "number", "period", "name", "期间",
                "dimensiontype", "1", "dimensionsource", periodEntity);
        DynamicObject amount = save("pa_measure", "id", 920L, "number", "amount", "name", "金额", "measuretype", "1");
        model = row("pa_analysismodel", "id", 930L, "number", "M01", "name", "利润模型", "databasetype", "faf",
                "version", "1");
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", org);
        model.getDynamicObjectCollection("dimension_entry").get(0).set("necessity_dim", "0");
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", period);
        model.getDynamicObjectCollection("dimension_entry").get(1).set("necessity_dim", "1");
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", amount);
        MemoryStore.get().save("pa_analysismodel", model);
    }

    private static DynamicObject row(String entity, Object... fieldValues) {
        DynamicObject row = MemoryStore.newRow(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = row(entity, fieldValues);
        MemoryStore.get().save(entity, row);
        return MemoryStore.get().load(entity, row.getPkValue());
    }

    private static List<String> columns(String table) {
        return DB.getColumnNames(ROUTE, table).stream().map(c -> c.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    private ModelBusinessDynamic createTable() {
        ModelBusinessDynamic business = ModelBusinessDynamic.create(model);
        business.setTableNumber("m01");
        business.setTableName("利润模型表");
        business.createTable();
        return business;
    }

    @Test
    void createTableMakesSummaryAndDetailTablesAndTheirEntities() {
        ModelBusinessDynamic business = createTable();
        assertEquals("pa_dynm01", business.getTableNumber());
        assertTrue(business.exsitTable());
        assertTrue(business.exsitTable_d());

        List<String> summary = columns("t_pa_dynm01");
        assertTrue(summary.containsAll(List.of("fid", "forg", "fperiod", "famount", "fdimhash", "fimportbatch",
                "fcollectstatus", "fdel", "f_markpass")), summary.toString());
        List<String> detail = columns("t_pa_dynm01_d");
        assertTrue(detail.containsAll(List.of("forg", "fperiod", "famount", "fsummaryid", "fsourcebillid",
                "fexeclogid", "fsourceformid")), detail.toString());
        assertFalse(summary.contains("fsummaryid"));

        MainEntityType type = EntityMetadataCache.getDataEntityType("pa_dynm01");
        assertEquals("t_pa_dynm01", type.getAlias());
        assertInstanceOf(DecimalProp.class, type.getProperty("amount"));
        assertEquals("famount", type.getProperty("amount").getAlias());
        assertEquals("bos_org", ((BasedataProp) type.getProperty("org")).getBaseEntityId());
        EntityMetadata detailMeta = (EntityMetadata) MetadataDao.readMeta(
                MetadataDao.getIdByNumber("pa_dynm01_d", MetaCategory.Entity), MetaCategory.Entity);
        assertEquals(930L, detailMeta.getRootEntity().getCustomProperties().get("analysis_model"));

        DynamicObject data = new DynamicObject(type);
        data.set("org", 101L);
        data.set("period", 202L);
        data.set("amount", new BigDecimal("12.50"));
        SaveServiceHelper.save(new DynamicObject[] {data});
        DynamicObject read = QueryServiceHelper.queryOne("pa_dynm01", "id,amount",
                new QFilter("org", "=", 101L).toArray());
        assertEquals(0, new BigDecimal("12.50").compareTo(read.getBigDecimal("amount")));
    }

    @Test
    void savingTableChangesAddsTheColumnsOfNewMeasuresAndKeepsTheRows() {
        createTable();
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType("pa_dynm01"));
        data.set("org", 101L);
        data.set("amount", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {data});

        DynamicObject cost = save("pa_measure", "id", 921L, "number", "cost", "name", "成本", "measuretype", "1");
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", cost);
        ModelBusinessDynamic.create(model).saveTableChange();

        assertTrue(columns("t_pa_dynm01").contains("fcost"));
        assertTrue(columns("t_pa_dynm01_d").contains("fcost"));
        assertEquals("fcost", EntityMetadataCache.getDataEntityType("pa_dynm01").getProperty("cost").getAlias());
        assertEquals(1, QueryServiceHelper.query("pa_dynm01", "id,amount,cost", null).size());
    }

    @Test
    void aTableNumberCanOnlyBeUsedOnce() {
        createTable();
        SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject other = save("pa_analysismodel", "id", 931L, "number", "M02", "name", "另一模型",
                "databasetype", "faf");
        ModelBusinessDynamic business = ModelBusinessDynamic.create(other);
        business.setTableNumber("m01");
        business.setTableName("另一表");
        KDBizException ex = assertThrows(KDBizException.class, business::createTable);
        assertEquals("当前“数据表编号”已被使用，请修改后重试。", ex.getMessage());
    }

    @Test
    void deleteTableDropsBothTablesAndTheirMetadata() {
        ModelBusinessDynamic business = createTable();
        business.deleteTable();

        assertFalse(DB.exitsTable(ROUTE, "t_pa_dynm01"));
        assertFalse(DB.exitsTable(ROUTE, "t_pa_dynm01_d"));
        assertFalse(MetadataDao.checkNumber("pa_dynm01"));
        assertFalse(MetadataDao.checkNumber("pa_dynm01_d"));
        DynamicObject stored = MemoryStore.get().load("pa_analysismodel", 930L);
        assertEquals("", stored.getString("tablenumber"));
        assertEquals("", stored.getString("tablenameview"));
    }
}
