package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;

/** J2: the analysis-system workbench (FAFAnalysisSystemConfigEdit) shows the system and the counts of its parts. */
class AnalysisSystemWorkbenchTest {

    static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void workbenchShowsTheSystemItsCountsAndItsLists() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j2-config-workbench.json"));
        FormView view = FormRuns.view(outcome);
        assertEquals("管理分析体系", text(view, "name"));
        assertEquals("财务分析", text(view, "modulerange"));
        assertEquals(List.of("3", "2", "1", "0", "1"), List.of(text(view, "label_dim_number"), text(view, "label_metric_number"),
                text(view, "label_module_number"), text(view, "label_mapping_number"), text(view, "label_syncSchema_number")));
        assertFalse(view.isVisible("unable"));
        assertTrue(outcome.printed.toString().contains("invokeControlMethod name.setText [管理分析体系]"));
        assertTrue(outcome.printed.toString().contains("invokeControlMethod label_dim_number.setText [3]"));
        List<FormShowParameter> shown = view.getShownForms();
        List<String> lists = shown.stream().filter(p -> p instanceof ListShowParameter)
                .map(p -> ((ListShowParameter) p).getBillFormId()).collect(Collectors.toList());
        assertEquals(List.of("pa_dimension", "pa_analysismodel"), lists);
        assertEquals(1001L, (Long) shown.get(1).getCustomParam("anaSystemId"));
        assertEquals("pa_anasystemsetting", shown.get(2).getFormId());
    }

    @Test
    void aFailedTableCreationOffersToOpenTheModel() throws IOException {
        JSONObject run = FormRuns.sample("j2-config-workbench.json");
        run.getJSONObject("form").getJSONObject("customParams").put("returnData",
                new JSONObject().fluentPut("createTabelFlag", "false").fluentPut("modelId", "2001"));
        run.getJSONObject("form").put("actions", List.of(new JSONObject().fluentPut("confirm", "Yes")));
        FormView view = FormRuns.view(FormRuns.run(run));
        assertTrue(view.getRequests().stream().anyMatch(r -> r.contains("分析模型自动创建数据表失败")), view.getRequests().toString());
        FormShowParameter model = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pa_analysismodel", model.getFormId());
    }

    @Test
    void theWorkbenchStaysBehindTheLicenceCheck() throws IOException {
        JSONObject run = FormRuns.sample("j2-config-workbench.json");
        run.getJSONObject("form").remove("behindLicenceCheck");
        String printed = FormRuns.run(run).printed.toString();
        assertTrue(printed.contains("open refused: "), printed);
        assertFalse(printed.contains("opened"));
    }
}
