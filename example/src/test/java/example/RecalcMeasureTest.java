package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;

/** J13: the recalculation form (FAFRecalcMeasureFormPlugin) refuses periods that are closed for the model. */
class RecalcMeasureTest {

    static FormView run(JSONObject run) {
        return FormRuns.view(FormRuns.run(run));
    }

    @Test
    void aClosedPeriodIsRefused() throws IOException {
        FormView view = run(FormRuns.sample("j13-recalc-closed-period.json"));
        assertTrue(view.getRequests().contains("showTipNotification 期间已关闭，不允许重算。"), view.getRequests().toString());
        assertEquals(null, view.getPageCache().get("syncTaskId"));
        assertFalse(view.isVisible("progressbarap"));
    }

    @Test
    void aModelWithoutTablesOrADisabledModelIsRefusedFirst() throws IOException {
        JSONObject run = FormRuns.sample("j13-recalc-closed-period.json");
        run.getJSONObject("rows").remove("bos_entityobject");
        FormView view = run(run);
        assertTrue(view.getRequests().contains("showTipNotification 该模型还没有数据表，请先建表。"), view.getRequests().toString());

        run = FormRuns.sample("j13-recalc-closed-period.json");
        run.getJSONObject("rows").getJSONArray("pa_analysismodel").getJSONObject(0).put("enable", "0");
        view = run(run);
        assertTrue(view.getRequests().contains("showTipNotification 所选分析模型已被禁用，请重新选择。"), view.getRequests().toString());
    }
}
