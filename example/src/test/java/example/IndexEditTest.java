package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.dto.TagTextFiledData;

/** J31: the index form (pa_fasindex, FAFIndexEdit) opens the model formula editor and takes back what it returns. */
class IndexEditTest {

    @BeforeAll
    static void freshMetadata() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @Test
    void theAggregateFormulaIsSetInTheModelFormulaEditor() throws IOException {
        JSONObject run = FormRuns.sample("j31-index-edit.json");
        JSONObject form = (JSONObject) run.remove("form");
        ServiceRun.metadata(run);
        Start.run(run.toJSONString());
        // the index's precision is a whole-number field (JSON numbers come into the store as longs)
        for (DynamicObject index : MemoryStore.get().rows("pa_fasindex").values()) {
            index.set("precision", 2);
        }
        Start.Outcome outcome = new Start.Outcome();
        FormRun.run(form, outcome);
        FormView view = FormRuns.view(outcome);
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("showForm faf_botp_simpleformula (Modal, callback actionid_set_value_by_dialog)"), printed);

        TagTextFiledData data = new TagTextFiledData("aggregateformuladesc", "aggregateformula_tag");
        data.setText("金额 * 2");
        data.setValue("{\"expression\":\"amount * 2\",\"exprTran\":\"金额 * 2\"}");
        assertTrue(view.closeChild("faf_botp_simpleformula", data));
        assertEquals("金额 * 2", view.getModel().getValue("aggregateformuladesc"));
        assertEquals("{\"expression\":\"amount * 2\",\"exprTran\":\"金额 * 2\"}", view.getModel().getValue("aggregateformula_tag"));
    }
}
