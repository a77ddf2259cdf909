package kd.macc.faf.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.export.sys.AnalysisSystemExportBuilder;
import kd.macc.faf.export.sys.AnalysisSystemImportParser;

/** J3: a whole analysis system written to a .dts text and read back into another environment. */
class AnalysisSystemExportImportTest {

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        EntityMetadataCache.clear();
        RequestContext.get().setCurrUserId(10L);
        DynamicObject system = save("pa_anasystemsetting", "id", 900L, "number", "A01", "name", "管理分析体系");
        DynamicObject org = save("pa_dimension", "id", 910L, "number", "org", "name", "组织", "system", system,
                "creator", 99L);
        DynamicObject period = save("pa_dimension", "id", 911L, "number", "period", "name", "期间", "system", system);
        DynamicObject amount = save("pa_measure", "id", 920L, "number", "amount", "name", "金额", "system", system,
                "measuretype", "1");
        DynamicObject model = row("pa_analysismodel", "id", 930L, "number", "M01", "name", "利润模型",
                "analysis_system", system);
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        dims.addNew().set("dimension", org);
        dims.get(0).set("necessity_dim", "1");
        dims.addNew().set("dimension", period);
        dims.get(1).set("necessity_dim", "2");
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

    private static String upload(String text) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("sys.dts",
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 600);
    }

    private static DynamicObject only(String entity, String number) {
        List<DynamicObject> rows = MemoryStore.get().query(entity, null);
        DynamicObject found = null;
        for (DynamicObject r : rows) {
            if (number.equals(r.getString("number"))) {
                assertEquals(null, found, "one " + entity + " " + number);
                found = r;
            }
        }
        assertTrue(found != null, entity + " " + number + " imported");
        return found;
    }

    @Test
    void exportedSystemIsImportedWithItsDimensionsMeasuresAndModel() {
        AnalysisSystemExportBuilder builder = new AnalysisSystemExportBuilder(900L);
        String text = builder.build();
        assertEquals("export_sys-A01-管理分析体系.dts", builder.getExportFileName());
        assertTrue(text.startsWith("system:"));

        MemoryStore.get().clear();
        OperationResult result = AnalysisSystemImportParser.create(upload(text)).executeSave();
        assertTrue(result.isSuccess());

        DynamicObject system = only("pa_anasystemsetting", "A01");
        assertEquals("管理分析体系", system.getString("name"));
        assertNotEquals(900L, system.getLong("id"));
        DynamicObject org = only("pa_dimension", "org");
        DynamicObject period = only("pa_dimension", "period");
        DynamicObject amount = only("pa_measure", "amount");
        assertEquals(system.getLong("id"), org.getLong("system"));
        assertEquals(system.getLong("id"), amount.getLong("system"));
        assertEquals("1", amount.getString("measuretype"));
        assertEquals(10L, org.getLong("creator"));

        DynamicObject model = only("pa_analysismodel", "M01");
        assertEquals(system.getLong("id"), model.getLong("analysis_system"));
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        assertEquals(2, dims.size());
        assertEquals(org.getLong("id"), dims.get(0).getLong("dimension"));
        assertEquals("1", dims.get(0).getString("necessity_dim"));
        assertEquals(period.getLong("id"), dims.get(1).getLong("dimension"));
        assertEquals(amount.getLong("id"),
                model.getDynamicObjectCollection("measure_entry").get(0).getLong("measure"));
    }

    @Test
    void aFileWhoseLinesWereChangedIsRefused() {
        String[] lines = new AnalysisSystemExportBuilder(900L).build().split("\r\n");
        String swapped = lines[1] + "\r\n" + lines[0] + "\r\n";
        KDBizException ex = assertThrows(KDBizException.class, () -> AnalysisSystemImportParser.create(upload(swapped)));
        assertEquals("无法解析导入的文件，请检查文件内容是否被修改过。", ex.getMessage());
    }
}
