package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.report.ReportView;

/** Runs of the sample run files with a "report" key: the start's part, then the report's (ReportRun). */
final class ReportRuns {

    private ReportRuns() {
    }

    static JSONObject sample(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("runs/" + name)), StandardCharsets.UTF_8));
    }

    /** Start.run does the report itself once it knows the "report" key; until then ReportRun runs it after the start. */
    static Start.Outcome run(JSONObject run) {
        Start.Outcome outcome = Start.run(run.toJSONString());
        if (run.containsKey("report") && !(outcome.result instanceof ReportView)) {
            ReportRun.run(run.getJSONObject("report"), outcome);
        }
        return outcome;
    }

    static ReportView view(Start.Outcome outcome) {
        return (ReportView) outcome.result;
    }
}
