package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** J1: the analysis-system form (FAFAnalysisSystemPlugin) saves through its save operation and answers its opener. */
class AnalysisSystemFormTest {

    /** Runs the sample form opened from a form of that kind and id (its save button is the run's action). */
    static FormView saveUnder(JSONObject run, String parentKind, String parentFormId) {
        JSONObject parent = run.getJSONObject("form").getJSONObject("parent");
        parent.put("kind", parentKind);
        parent.put("formId", parentFormId);
        return FormRuns.view(FormRuns.run(run));
    }

    @Test
    void savingFromTheWorkbenchStoresTheSystemAndReturnsOne() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j1-system-form.json"));
        assertTrue(outcome.printed.toString().contains("success"), outcome.printed.toString());
        assertEquals(List.of("A01"), MemoryStore.get().query("pa_anasystemsetting", new QFilter[0]).stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList()));
        assertEquals(3, MemoryStore.get().query("pa_dimension", new QFilter[0]).size());

        assertEquals("1", FormRuns.view(outcome).getReturnData());
    }

    @Test
    void savingFromTheListReturnsTheNewSystemOrTheTemplateFlag() throws IOException {
        FormView view = saveUnder(FormRuns.sample("j1-system-form.json"), "list", "pa_anasystemsetting");
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertTrue(pk != null && !Long.valueOf(0).equals(pk));
        assertEquals(pk, view.getReturnData());

        JSONObject run = FormRuns.sample("j1-system-form.json");
        run.getJSONObject("form").getJSONObject("customParams").put("bytemplate", "true");
        view = saveUnder(run, "list", "pa_anasystemsetting");
        assertEquals("true", ((Map<?, ?>) view.getReturnData()).get("createTabelFlag"));
    }

    @Test
    void aRefusedSaveAnswersNothing() throws IOException {
        JSONObject run = FormRuns.sample("j1-system-form.json");
        run.getJSONObject("form").getJSONObject("data").put("number", "1abc");
        FormView view = saveUnder(run, "form", "pa_anasystemconfig");
        assertNull(view.getReturnData());
        assertTrue(view.getRequests().stream().anyMatch(r -> r.startsWith("showErrorNotification")), view.getRequests().toString());
    }
}
