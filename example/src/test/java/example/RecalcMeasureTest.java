package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;

/**
 * J13: the recalculation form (FAFRecalcMeasureFormPlugin) recalculates the model's calculated measure for the orgs and
 * open periods chosen, and refuses periods that are closed for the model.
 */
class RecalcMeasureTest {

    static FormView run(JSONObject run) {
        return FormRuns.view(FormRuns.run(run));
    }

    @Test
    void twoOrgsAndTwoOpenPeriodsGetTheirYearToDateRecalculated() throws IOException {
        String printed = FormRuns.run(FormRuns.sample("j13-recalc-measure.json")).printed.toString();
        assertTrue(printed.contains("statusinfo=计算型度量已重算完成。"), printed);
        assertTrue(printed.contains("org=100, period=802, account=301, amount=5, ytdamount=15,"), printed);
        assertTrue(printed.contains("org=101, period=801, account=301, amount=7, ytdamount=7,"), printed);
        assertTrue(printed.contains("org=101, period=802, account=301, amount=3, ytdamount=10,"), printed);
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

    @Test
    void noModelPickedShowsTheMissingBaseDataByTheEntityName() throws IOException {
        JSONObject run = FormRuns.sample("j13-recalc-closed-period.json");
        run.getJSONObject("form").getJSONObject("data").remove("analysismodel");
        run.getJSONObject("rows").getJSONArray("bos_entityobject")
                .add(JSONObject.parseObject("{\"id\": \"pa_am\", \"number\": \"pa_analysismodel\", \"name\": \"分析模型\"}"));
        FormView view = run(run);
        assertTrue(view.getRequests().contains("showMessage 基础资料“分析模型”的数据不存在或被删除。"), view.getRequests().toString());
    }
}
