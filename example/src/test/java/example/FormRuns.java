package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.FormView;

/** Runs of the sample run files with a "form" key: the start's part, then the form's (FormRun). */
final class FormRuns {

    private FormRuns() {
    }

    static JSONObject sample(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("runs/" + name)), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    /** Start.run does the form itself once it knows the "form" key; until then FormRun runs it after the start. */
    static Start.Outcome run(JSONObject run) {
        Start.Outcome outcome = Start.run(run.toJSONString());
        if (run.containsKey("form") && !(outcome.result instanceof FormView)) {
            FormRun.run(run.getJSONObject("form"), outcome);
        }
        return outcome;
    }

    static FormView view(Start.Outcome outcome) {
        return (FormView) outcome.result;
    }
}
