package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;

/** J10: source-system parameters of a data source (FAFSrcParamSettingFormPlugin), each picked by F7 after its parent. */
class SrcParamSettingTest {

    /** The sample with those values saved before and no row picked in the F7 list. */
    static JSONObject withSaved(String tag) throws IOException {
        JSONObject run = FormRuns.sample("j10-src-params.json");
        run.getJSONObject("form").getJSONObject("customParams").getJSONObject("F7PARAM").put("paramsrc_tag", tag);
        run.getJSONObject("form").getJSONArray("actions").remove(1);
        return run;
    }

    @Test
    void aDependentParameterOffersOnlyRowsOfItsParentAndSaveWantsEveryNecessaryOne() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(withSaved("{\"bcmParamSourcesystem\": \"51\"}")));
        List<String> shown = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("name") + "=" + r.getString("paramvalue")).collect(Collectors.toList());
        assertEquals(List.of("合并体系=集团合并体系", "合并方案=请选择"), shown);
        ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bcm_cslscheme", f7.getBillFormId());
        List<Object> offered = MemoryStore.get().query("bcm_cslscheme", f7.getListFilterParameter().toArray()).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(61L), offered);
        assertTrue(view.getRequests().contains("showTipNotification 请先选择合并方案。"));
        assertEquals(null, view.getReturnData());
    }

    @Test
    void theRowPickedInTheF7IsShownByNameAndSaved() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j10-src-params.json")));
        assertEquals("法定合并", view.getModel().getValue("paramvalue", 1));
        // the scheme picked in the F7 list is kept as text in the form and goes back as its id
        assertEquals(61L, ((Map<?, ?>) view.getReturnData()).get("bcmParamScheme"));
        assertEquals("法定合并", ((Map<?, ?>) view.getReturnData()).get("bcmParamSchemename"));
    }

    @Test
    void aParameterWaitsForItsParentAndSavedValuesGoBackWithTheirNames() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(withSaved("{}")));
        assertTrue(view.getRequests().contains("showTipNotification 请先选择合并体系。"), view.getRequests().toString());
        assertTrue(view.getShownForms().isEmpty());

        view = FormRuns.view(FormRuns.run(withSaved("{\"bcmParamSourcesystem\": \"51\", \"bcmParamScheme\": \"61\"}")));
        assertEquals(Map.of("bcmParamSourcesystem", 51L, "bcmParamSourcesystemname", "集团合并体系",
                "bcmParamScheme", 61L, "bcmParamSchemename", "法定合并"), view.getReturnData());
    }
}
