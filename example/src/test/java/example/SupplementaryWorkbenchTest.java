package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * J14: the supplementary-data workbench (DataSupplementaryFormPlugin) lists the models that have data tables (the
 * table is created first through the table-config dialog) and embeds the chosen model's detail list, limited to
 * imported rows of the organisations the user may query.
 */
class SupplementaryWorkbenchTest {

    static FormView workbench(JSONObject run) {
        kd.bos.db.DB.clear();
        Start.Outcome outcome = Start.run(run.toJSONString());
        return (FormView) outcome.result;
    }

    @Test
    void theWorkbenchShowsTheDetailListOfTheFirstModelWithTables() throws IOException {
        FormView view = workbench(AnalysisModelTablesTest.sample("j14-supplementary-workbench.json"));
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("pa_dynm01_d", list.getBillFormId());
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        assertEquals(List.of("importbatch", "910"), filters.stream().map(QFilter::getProperty).collect(Collectors.toList()));
        assertEquals(List.of(100L), List.copyOf((java.util.Collection<?>) filters.get(1).getValue()));
        List<String> models = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("modelname"))
                .collect(Collectors.toList());
        assertEquals(List.of("利润模型"), models);
    }

    @Test
    void searchNarrowsTheModelsAndAUserWithoutGrantsSeesNoData() throws IOException {
        JSONObject run = AnalysisModelTablesTest.sample("j14-supplementary-workbench.json");
        run.getJSONObject("rows").remove("perm_userperm");
        FormView view = workbench(run);
        assertTrue(view.getRequests().contains("showTipNotification 您没有数据补录的查询权限，请联系管理员添加权限。"), view.getRequests().toString());
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertTrue(view.getShownForms().isEmpty());

        run = AnalysisModelTablesTest.sample("j14-supplementary-workbench.json");
        run.getJSONObject("thenForm").put("actions", List.of(new JSONObject().fluentPut("search", "searchap").fluentPut("text", "成本")));
        view = workbench(run);
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
    }
}
