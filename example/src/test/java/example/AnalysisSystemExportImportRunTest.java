package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;

/**
 * J3: a stored analysis system, with a BCM dimension imported through the dimension list's dialog (J4), exported to a
 * .dts file and imported into an environment without it.
 */
class AnalysisSystemExportImportRunTest {

    /** The sample run file, its .dts file in that folder. */
    static JSONObject sample(Path dir) throws IOException {
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get("runs/j3-export-import-system.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        EntityMetadataCache.clear();
        String file = dir.resolve("sys.dts").toString();
        run.getJSONObject("export").put("file", file);
        run.getJSONObject("import").put("file", file);
        return run;
    }

    @Test
    void systemComesBackWithNewIdsAndItsLinks(@TempDir Path dir) throws IOException {
        Start.Outcome outcome = Start.run(sample(dir).toJSONString());

        assertTrue(((OperationResult) outcome.result).isSuccess());
        DynamicObject system = outcome.changed("pa_anasystemsetting").get(0);
        assertEquals("A01", system.getString("number"));
        assertNotEquals(900L, system.getPkValue());
        assertEquals(3, outcome.changed("pa_dimension").size());
        DynamicObject model = outcome.changed("pa_analysismodel").get(0);
        assertEquals(system.getPkValue(), model.getLong("analysis_system"));
        DynamicObject schema = outcome.changed("pa_syncdataschema").get(0);
        assertEquals(model.getPkValue(), schema.getLong("analysismodel"));
        assertEquals(950L, schema.getLong("datasource"));
        assertEquals(outcome.changed("pa_dimension").get(1).getPkValue(),
                schema.getDynamicObjectCollection("dimensionmapentry").get(0).getLong("dimension"));
        DynamicObject bcmMapping = outcome.changed("faf_cmdimmapping").get(0);
        assertEquals(system.getPkValue(), bcmMapping.getLong("analysis_system"));
        assertEquals(outcome.changed("pa_dimension").get(2).getPkValue(), bcmMapping.getLong("dimension"));
        assertEquals(701L, bcmMapping.getLong("cmdimension"));
        assertEquals("bcm_accountmembertree", bcmMapping.getString("membermodel"));
    }

    @Test
    void aMeasureTheValidatorRefusesStopsTheImportWithItsMessage(@TempDir Path dir) throws IOException {
        JSONObject run = sample(dir);
        run.getJSONObject("rows").getJSONArray("pa_measure").getJSONObject(0).put("number", "org");
        Start.Outcome outcome = Start.run(run.toJSONString());

        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("message: “编号”已存在。度量org"), outcome.printed.toString());
    }

    @Test
    void aSystemOfManyDimensionsOrAnEntitylessDatasourceComesBackWhole(@TempDir Path dir) throws IOException {
        JSONObject run = sample(dir);
        for (int i = 0; i < 100; i++) {
            run.getJSONObject("rows").getJSONArray("pa_dimension").add(JSON.parseObject(
                    String.format("{\"id\": %d, \"number\": \"d%03d\", \"name\": \"维度%d\", \"system\": {\"id\": 900}}", 5000 + i, i, i)));
        }
        Start.Outcome outcome = Start.run(run.toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertEquals(103, outcome.changed("pa_dimension").size());

        run = sample(dir);
        JSONObject datasource = run.getJSONObject("rows").getJSONArray("pa_datasourceconfig").getJSONObject(0);
        datasource.remove("entity_number");
        datasource.put("datasource_type", "3");
        outcome = Start.run(run.toJSONString());
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertEquals(950L, outcome.changed("pa_syncdataschema").get(0).getLong("datasource"));
    }
}
