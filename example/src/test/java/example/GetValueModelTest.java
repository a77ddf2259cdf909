package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.macc.faf.bservice.MatchParam;
import kd.macc.faf.dto.TagTextFiledData;

/** J38: the get-value model form (GetValueModelEdit) starts with its necessary dimensions and guards its field picker. */
class GetValueModelTest {

    static FormView run(JSONObject run) {
        return FormRuns.view(FormRuns.run(run));
    }

    @Test
    void aNewModelHasItsTwoNecessaryDimensionsAndThePickerWantsABillFirst() throws IOException {
        FormView view = run(AnalysisModelTablesTest.sample("j38-getvalue-model.json"));
        assertEquals(2, view.getModel().getEntryEntity("entryentitydimension").size());
        assertEquals("0", view.getModel().getEntryEntity("entryentitydimension").get(0).getString("necessitydim"));
        assertEquals("1", view.getModel().getEntryEntity("entryentitydimension").get(1).getString("necessitydim"));
        assertTrue(view.getRequests().contains("showTipNotification 请先选择当前行的“单据”。"), view.getRequests().toString());
    }

    @Test
    void theFieldPickerOpensForTheRowsBillAndDimensionAndTheJoinTestOpensItsReport() throws IOException {
        JSONObject run = AnalysisModelTablesTest.sample("j38-getvalue-model.json");
        run.getJSONObject("form").put("actions", JSON.parseArray("[{\"set\": \"mapbill\", \"row\": 0, \"value\": {\"id\": \"ar_finarbill\"}},"
                + "{\"set\": \"dimension\", \"row\": 0, \"value\": {\"id\": 910}},"
                + "{\"rowClick\": \"entryentitydimension\", \"row\": 0}, {\"click\": \"billfield\"},"
                + "{\"itemClick\": \"bartest\", \"toolbar\": \"tbmain\"}]"));
        FormView view = run(run);
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals("faf_entityfieldselect", shown.get(0).getFormId(), view.getRequests().toString());
        TagTextFiledData data = SerializationUtils.fromJsonString((String) shown.get(0).getCustomParam("TagTextFiledData_json"),
                TagTextFiledData.class);
        MatchParam param = SerializationUtils.fromJsonString((String) data.getParams().get("MatchParam"), MatchParam.class);
        assertEquals("ar_finarbill", param.getBillnumber());
        assertEquals("910", String.valueOf(param.getMatched()));
        assertEquals("faf_jointabletryresult", shown.get(1).getFormId());
    }
}
