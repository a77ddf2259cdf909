package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** J35: the index-model scheme (faf_indexmodelschema) with SystemAndIndexModelEditFormPlugin and FAFIndexModelSchemaEdit. */
class IndexModelSchemeTest {

    /** Entity types grow as runs use them: each run here starts from no metadata and leaves none behind. */
    @BeforeEach
    void freshMetadata() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @Test
    void aSchemeFixesAModelWithATableAndFiltersItsOtherDimensions() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j35-index-model-scheme.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("f7 offers [3001]"));
        assertTrue(printed.contains("setEnable false row 0 [comparetype]\n  setEnable false row 1 [comparetype]\n"
                + "  setEnable true row 2 [comparetype]"));
        assertTrue(printed.contains("showForm faf_inputtext (Modal, callback setfiltertext)"));

        List<DynamicObject> stored = MemoryStore.get().query("faf_indexmodelschema", new kd.bos.orm.query.QFilter[0]);
        assertEquals(1, stored.size());
        DynamicObject scheme = stored.get(0);
        assertEquals("east_product", scheme.getString("number"));
        assertEquals(3001L, scheme.getDynamicObject("indexmodel").getPkValue());
        assertEquals(List.of("9", "9", "0", "0"), scheme.getDynamicObjectCollection("dimensionfilter").stream()
                .map(r -> r.getString("comparetype")).collect(Collectors.toList()));
        assertEquals("A01", scheme.getDynamicObjectCollection("dimensionfilter").get(2).getString("comparev_tag"));
        // the customers picked in the F7 are kept by id and shown by name
        assertEquals("501,502", scheme.getDynamicObjectCollection("dimensionfilter").get(3).getString("comparev_tag"));
        assertEquals("华东客户甲,华东客户乙", scheme.getDynamicObjectCollection("dimensionfilter").get(3).getString("comparevdesc"));
    }

    @Test
    void clearingAFilterTextClearsTheIdsKeptBehindIt() throws IOException {
        JSONObject run = FormRuns.sample("j35-index-model-scheme.json");
        JSONArray actions = run.getJSONObject("form").getJSONArray("actions");
        actions.add(actions.size() - 1, JSONObject.parseObject("{\"set\": \"comparevdesc\", \"row\": 3, \"value\": null}"));
        FormRuns.run(run);
        DynamicObject scheme = MemoryStore.get().query("faf_indexmodelschema", new kd.bos.orm.query.QFilter[0]).get(0);
        assertEquals(null, scheme.getDynamicObjectCollection("dimensionfilter").get(3).get("comparev_tag"));
    }
}
