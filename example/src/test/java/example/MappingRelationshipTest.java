package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/** J6: the mapping-relationship list (FAFMappingRelationshipList) of one analysis system, behind its org permission. */
class MappingRelationshipTest {

    static JSONObject sample() throws IOException {
        JSONObject run = FormRuns.sample("j6-mapping-list.json");
        // the workbench passes the system id as a Long (a run file's whole number is read as an Integer)
        run.getJSONObject("form").getJSONObject("customParams").put("anaSystemId", 1001L);
        return run;
    }

    @Test
    void theListShowsTheSystemsMappingsAndOpensOneForIt() throws IOException {
        Start.Outcome outcome = FormRuns.run(sample());
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("MP01") && printed.contains("MP02"), printed);
        assertFalse(printed.contains("MP03"), printed);
        FormView view = FormRuns.view(outcome);
        FormShowParameter bill = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pa_mappingrelationship", bill.getFormId());
        assertEquals(1001L, (Long) bill.getCustomParam("anaSystemId"));
    }

    @Test
    void aUserWithoutTheQueryPermissionIsRefused() throws IOException {
        JSONObject run = sample();
        run.getJSONObject("rows").remove("perm_userperm");
        String printed = FormRuns.run(run).printed.toString();
        assertTrue(printed.contains("open refused: "), printed);
        assertFalse(printed.contains("opened"));
    }
}
