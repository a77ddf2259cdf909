package kd.macc.faf.datasync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * An analysis model as the designers leave it (test data): dimensions org, period, account and product, measures
 * amount and qty and the calculated measure ytdamount (amount accumulated within the period year), the model's summary
 * and detail tables in H2 (t_pa_dyn001, t_pa_dyn001_d) with their entity types, and the periods Dec 2023, Jan and Feb 2024.
 */
public final class AnalysisModelFixture {

    public static final String TABLE = "pa_dyn001";
    public static final String TABLE_D = "pa_dyn001_d";

    public final long periodType;
    public final long dec;
    public final long jan;
    public final long feb;
    public final long org1;
    public final long orgDim;
    public final long periodDim;
    public final long accountDim;
    public final long productDim;
    public final long amount;
    public final long qty;
    public final long ytd;
    public final long accountTable;
    public final long accountA;
    public final long accountB;
    public final long productP1;
    public final long productP2;
    public final long modelId;
    public final long systemId;

    private AnalysisModelFixture() {
        MemoryStore.get().clear();
        DB.clear();
        DispatchServiceHelper.clearServices();
        DLock.forceUnlock(new ArrayList<>(DLock.getAllLockInfo().keySet()).toArray(new String[0]));

        systemId = save("pa_anasystem", Map.of("number", "sys", "name", "system"));
        periodType = save("bd_periodtype", Map.of("number", "month", "name", "month"));
        dec = save("bd_period", period("2023-12", 2023, 12));
        jan = save("bd_period", period("2024-01", 2024, 1));
        feb = save("bd_period", period("2024-02", 2024, 2));
        org1 = save("bos_org", Map.of("number", "org1", "name", "Org 1"));
        accountTable = save("bd_accounttable", Map.of("number", "T", "name", "accounts"));
        accountA = save("bd_accountview", account("A", "cash"));
        accountB = save("bd_accountview", account("B", "sales"));
        productP1 = save("pa_product", Map.of("number", "P1", "name", "product 1"));
        productP2 = save("pa_product", Map.of("number", "P2", "name", "product 2"));

        orgDim = save("pa_dimension", dimension("org", "bos_org", 0L));
        periodDim = save("pa_dimension", dimension("period", "bd_period", periodType));
        accountDim = save("pa_dimension", dimension("account", "bd_accountview", accountTable));
        productDim = save("pa_dimension", dimension("product", "pa_product", 0L));

        amount = save("pa_measure", measure("amount", "1", null, null, null));
        qty = save("pa_measure", measure("qty", "1", null, null, null));
        ytd = save("pa_measure", measure("ytdamount", "2", MemoryStore.get().load("pa_measure", amount),
                MemoryStore.get().load("pa_dimension", periodDim), "periodyear"));

        DynamicObject model = MemoryStore.newRow("pa_analysismodel");
        model.set("number", "m1");
        model.set("name", "model 1");
        model.set("enable", "1");
        model.set("version", "1");
        model.set("databasetype", "faf");
        model.set("tablenumber", "dyn001");
        model.set("tablename", "model 1 data");
        model.set("tablenumberview", TABLE);
        model.set("tablenameview", "model 1 data");
        model.set("marks", "");
        model.set("analysis_system", MemoryStore.get().load("pa_anasystem", systemId));
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        addDimension(dims, orgDim, "0");
        addDimension(dims, periodDim, "1");
        addDimension(dims, accountDim, "2");
        addDimension(dims, productDim, null);
        DynamicObjectCollection measures = model.getDynamicObjectCollection("measure_entry");
        for (long m : new long[] {amount, qty, ytd}) {
            measures.addNew().set("measure", MemoryStore.get().load("pa_measure", m));
        }
        MemoryStore.get().save("pa_analysismodel", model);
        modelId = (Long) model.getPkValue();

        createModelTable(TABLE, false);
        createModelTable(TABLE_D, true);
    }

    public static AnalysisModelFixture create() {
        return new AnalysisModelFixture();
    }

    /** A temporary-table data source over the entity and a scheme of the model reading it. */
    public long addScheme(String sourceEntity, boolean enabled) {
        DynamicObject entityObject = MemoryStore.newRow("bos_entityobject");
        entityObject.set("id", sourceEntity);
        entityObject.set("number", sourceEntity);
        MemoryStore.get().save("bos_entityobject", entityObject);
        DynamicObject source = MemoryStore.newRow("pa_datasourceconfig");
        source.set("number", "src");
        source.set("name", "source");
        source.set("datasource_type", "3");
        source.set("entity_number", MemoryStore.get().load("bos_entityobject", sourceEntity));
        MemoryStore.get().save("pa_datasourceconfig", source);
        DynamicObject scheme = MemoryStore.newRow("pa_syncdataschema");
        scheme.set("number", "s1");
        scheme.set("name", "scheme 1");
        scheme.set("enable", enabled ? "1" : "0");
        scheme.set("analysismodel", model());
        scheme.set("datasource", MemoryStore.get().load("pa_datasourceconfig", source.getPkValue()));
        MemoryStore.get().save("pa_syncdataschema", scheme);
        return (Long) scheme.getPkValue();
    }

    /** The request of a fetch for one org and period. */
    public kd.macc.faf.dto.DataExtractingDTO request(long period) {
        return new kd.macc.faf.dto.DataExtractingDTO(new java.util.HashSet<>(List.of(org1)), "1", null, null, "bd_period",
                new java.util.HashSet<>(List.of(period)), "org", "period");
    }

    /** Detail rows of a period: product|account -> [amount, qty] summed, with the number of rows. */
    public Map<String, BigDecimal[]> detail(long period) {
        return DB.query(DBRoute.of("fias"), "select faccount, fproduct, sum(famount), sum(fqty), count(*) from t_" + TABLE_D
                + " where fperiod = ? group by faccount, fproduct order by faccount, fproduct", new Object[] {period}, rs -> {
                    Map<String, BigDecimal[]> rows = new LinkedHashMap<>();
                    while (rs.next()) {
                        String account = rs.getLong(1) == accountA ? "A" : rs.getLong(1) == accountB ? "B" : String.valueOf(rs.getLong(1));
                        rows.put(numberOf(rs.getLong(2)) + "|" + account,
                                new BigDecimal[] {rs.getBigDecimal(3), rs.getBigDecimal(4), rs.getBigDecimal(5)});
                    }
                    return rows;
                });
    }

    public DynamicObject model() {
        return MemoryStore.get().load("pa_analysismodel", modelId);
    }

    /** Writes a row of the summary table. */
    public long insertSummary(long period, long account, long product, String amountValue, String ytdValue) {
        long id = DB.genGlobalLongId();
        DB.update(DBRoute.of("fias"), "insert into t_" + TABLE
                        + "(fid,fdimhash,fcollectstatus,foperationstatus,fdatastatus,fdel,fsituationtype,foffstatus,forg,fperiod,faccount,fproduct,famount,fqty,fytdamount)"
                        + " values(?,?,1,0,0,0,0,0,?,?,?,?,?,?,?)",
                id, org1 + "|" + account + "|" + product, org1, period, account, product, new BigDecimal(amountValue), BigDecimal.ZERO,
                new BigDecimal(ytdValue));
        return id;
    }

    /** Writes a row of the detail table (summaryId 0: not summarised yet). */
    public long insertDetail(long period, long account, long product, String amountValue, long summaryId) {
        long id = DB.genGlobalLongId();
        DB.update(DBRoute.of("fias"), "insert into t_" + TABLE_D
                        + "(fid,fdimhash,fimportbatch,fcollectstatus,foperationstatus,fdatastatus,fdel,fsituationtype,foffstatus,fsummaryid,forg,fperiod,faccount,fproduct,famount,fqty,fytdamount)"
                        + " values(?,?,'b1',0,0,0,0,0,0,?,?,?,?,?,?,0,0)",
                id, " ", summaryId, org1, period, account, product, new BigDecimal(amountValue));
        return id;
    }

    /** The summary id each detail row of a period points at. */
    public Map<Long, Long> detailSummaryIds(long period) {
        return DB.query(DBRoute.of("fias"), "select fid, fsummaryid from t_" + TABLE_D + " where fperiod = ?", new Object[] {period}, rs -> {
            Map<Long, Long> ids = new LinkedHashMap<>();
            while (rs.next()) {
                ids.put(rs.getLong(1), rs.getLong(2));
            }
            return ids;
        });
    }

    /** The summary rows of a period: product|account -> [amount, qty, ytdamount]. */
    public Map<String, BigDecimal[]> summary(long period) {
        return DB.query(DBRoute.of("fias"), "select faccount, fproduct, famount, fqty, fytdamount from t_" + TABLE
                + " where fperiod = ? order by faccount, fproduct", new Object[] {period}, rs -> {
                    Map<String, BigDecimal[]> rows = new LinkedHashMap<>();
                    while (rs.next()) {
                        String account = rs.getLong(1) == accountA ? "A" : rs.getLong(1) == accountB ? "B" : String.valueOf(rs.getLong(1));
                        rows.put(numberOf(rs.getLong(2)) + "|" + account,
                                new BigDecimal[] {rs.getBigDecimal(3), rs.getBigDecimal(4), rs.getBigDecimal(5)});
                    }
                    return rows;
                });
    }

    private Map<String, Object> account(String number, String name) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("number", number);
        a.put("name", name);
        a.put("pltype", "1");
        a.put("accounttable", accountTable);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2000, 0, 1);
        a.put("startdate", c.getTime());
        c.set(2099, 11, 31);
        a.put("enddate", c.getTime());
        return a;
    }

    private String numberOf(long product) {
        return product == productP1 ? "P1" : product == productP2 ? "P2" : String.valueOf(product);
    }

    private Map<String, Object> period(String number, int year, int month) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("periodtype", periodType);
        p.put("number", number);
        p.put("name", number);
        p.put("periodyear", year);
        p.put("periodnumber", month);
        p.put("isadjustperiod", "0");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        p.put("begindate", c.getTime());
        c.add(java.util.Calendar.MONTH, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, -1);
        p.put("enddate", c.getTime());
        return p;
    }

    private Map<String, Object> dimension(String number, String source, long groupId) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("number", number);
        d.put("name", number);
        d.put("dimensiontype", "1");
        d.put("systemsource", "0");
        DynamicObject sourceEntity = MemoryStore.newRow("bos_entityobject");
        sourceEntity.set("id", source);
        sourceEntity.set("number", source);
        d.put("dimensionsource", sourceEntity);
        d.put("group_id", groupId == 0L ? null : groupId);
        return d;
    }

    private static Map<String, Object> measure(String number, String type, DynamicObject link, DynamicObject dimension,
            String attr) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("number", number);
        m.put("name", number);
        m.put("measuretype", type);
        m.put("systemsource", "0");
        m.put("measure", link);
        m.put("dimension", dimension);
        m.put("dimensionattrnb", attr);
        return m;
    }

    private void addDimension(DynamicObjectCollection dims, long dimension, String necessity) {
        DynamicObject row = dims.addNew();
        row.set("dimension", MemoryStore.get().load("pa_dimension", dimension));
        row.set("necessity_dim", necessity);
    }

    private static long save(String entity, Map<String, Object> values) {
        DynamicObject row = MemoryStore.newRow(entity);
        values.forEach(row::set);
        MemoryStore.get().save(entity, row);
        return (Long) row.getPkValue();
    }

    /**
     * The model table and its entity type as the model designer leaves them: a column f + name for each field, the id
     * in fid.
     */
    private static void createModelTable(String entity, boolean detail) {
        Map<String, Class<?>> fields = new LinkedHashMap<>();
        fields.put("id", Long.class);
        fields.put("dimhash", String.class);
        fields.put("importbatch", String.class);
        fields.put("collectstatus", Long.class);
        fields.put("operationstatus", Long.class);
        fields.put("offstatus", Long.class);
        fields.put("datastatus", Long.class);
        fields.put("situationtype", Long.class);
        fields.put("del", Long.class);
        fields.put("createtime", Date.class);
        fields.put("createstamp", Long.class);
        if (detail) {
            fields.put("summaryid", Long.class);
            fields.put("sourcebillid", Long.class);
            fields.put("sourceformid", String.class);
        }
        fields.put("org", Long.class);
        fields.put("period", Long.class);
        fields.put("account", Long.class);
        fields.put("product", Long.class);
        fields.put("amount", BigDecimal.class);
        fields.put("qty", BigDecimal.class);
        fields.put("ytdamount", BigDecimal.class);

        MainEntityType type = new MainEntityType(entity);
        type.setAlias("t_" + entity);
        List<String> columns = new ArrayList<>();
        for (Map.Entry<String, Class<?>> f : fields.entrySet()) {
            DynamicProperty p = new DynamicProperty(f.getKey(), f.getValue());
            p.setAlias("f" + f.getKey());
            type.addProperty(p);
            columns.add("f" + f.getKey() + " " + sqlType(f.getKey(), f.getValue()));
        }
        EntityMetadataCache.putDataEntityType(type);
        DB.execute(DBRoute.of("fias"), "create table t_" + entity + " (" + String.join(", ", columns) + ")");
        MetadataDao.saveMeta(MetaCategory.Entity, entity + "_meta", entity, entity, type);
    }

    private static String sqlType(String name, Class<?> type) {
        if ("id".equals(name)) {
            return "bigint primary key";
        }
        if (type == Long.class) {
            return "bigint default 0";
        }
        if (type == BigDecimal.class) {
            return "decimal(23,10) default 0";
        }
        if (type == Date.class) {
            return "timestamp";
        }
        return "varchar(255) default ' '";
    }
}
