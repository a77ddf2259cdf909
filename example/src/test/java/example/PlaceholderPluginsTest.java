package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;

/** J48: the placeholder plug-ins open their forms and add nothing to them. */
class PlaceholderPluginsTest {

    @Test
    void placeholderPluginsOpenAndShowNothing() throws IOException {
        for (String plugin : List.of("kd.macc.faf.dataextract.formplugin.FAFTaskPreviewEdit",
                "kd.macc.faf.dataextract.formplugin.FAFTasklogFromPlugin", "kd.macc.faf.fas.FAFFilterDialogPlugin")) {
            JSONObject run = FormRuns.sample("j48-placeholder-plugin.json");
            run.getJSONObject("form").put("plugins", List.of(plugin));
            Start.Outcome outcome = FormRuns.run(run);
            FormView view = FormRuns.view(outcome);
            assertTrue(outcome.printed.toString().contains("opened"), plugin);
            assertEquals(List.of(), view.getRequests(), plugin);
            assertEquals("预览", view.getModel().getValue("name"), plugin);
        }
    }
}
