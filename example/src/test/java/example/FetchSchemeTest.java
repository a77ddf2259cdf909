package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.macc.faf.dto.TagTextFiledData;

/**
 * J9: a fetch scheme (FAFSyncDataSchemaEdit) matches its dimensions to the source entity's fields, lets the user pick a
 * source field in the field popup (FAFSelectFieldDialogPlugin) and set a value condition (SyncDataConditionDialogPlugin),
 * and asks for a column-to-row dimension before the column-to-row dialog.
 */
class FetchSchemeTest {

    @Test
    void autoMatchFillsTheDimensionsAndThePopupFillsTheRest() throws IOException {
        Start.Outcome outcome = Start.run(AnalysisModelTablesTest.sample("j9-fetch-scheme.json").toJSONString());
        FormView view = (FormView) outcome.result;
        List<String> fields = view.getModel().getEntryEntity("dimensionmapentry").stream()
                .map(r -> r.getString("dimensionfield") + "/" + r.getString("dimensionfieldname")).collect(Collectors.toList());
        assertEquals(List.of("org/组织", "period/期间", "memo/备注"), fields);
        FormShowParameter popup = view.getShownForms().isEmpty() ? null : view.getShownForms().get(0);
        assertTrue(outcome.printed.toString().contains("param_available_field={memo=备注}"), outcome.printed.toString());
        assertEquals(null, popup);
        assertTrue(view.getRequests().contains("showTipNotification 请先在维度映射分录中指定一个取值类型为列转行的目标模型维度。"));
    }

    @Test
    void theFieldPopupReturnsTheTickedField() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j9-select-field.json")));
        assertEquals(Map.of("memo", "备注"), view.getReturnData());
        List<String> offered = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("fieldnumber")).collect(Collectors.toList());
        assertEquals(3, offered.size());

        JSONObject run = FormRuns.sample("j9-select-field.json");
        run.getJSONObject("form").getJSONObject("customParams").remove("had_selectField");
        view = FormRuns.view(FormRuns.run(run));
        assertTrue(view.getRequests().contains("showTipNotification 请选择字段。"));
        assertEquals(null, view.getReturnData());
    }

    @Test
    void theConditionDialogReturnsTheFilterForTheRowItWasOpenedOn() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j9-dim-condition.json")));
        TagTextFiledData data = (TagTextFiledData) view.getReturnData();
        assertEquals(2, data.getRowIndex());
        assertEquals("memo 在...之中 线上,线下", data.getText());
        FilterCondition condition = SerializationUtils.fromJsonString(data.getValue(), FilterCondition.class);
        assertEquals("memo", condition.getFilterRow().get(0).getFieldName());
        assertEquals(List.of("线上", "线下"), condition.getFilterRow().get(0).getValue().stream()
                .map(v -> String.valueOf(v.getValue())).collect(Collectors.toList()));
    }

    @Test
    void theValueByConditionDialogReturnsItsRowsWithTheirDescription() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j9-value-by-condition.json")));
        CRValByConditions conditions = SerializationUtils.fromJsonString((String) view.getReturnData(), CRValByConditions.class);
        assertEquals("memo = '线上'", conditions.getItems().get(0).getCondition().getExpression());
        assertEquals("amount * 2", conditions.getItems().get(0).getFormula().getExpression());
        assertEquals("备注 = '线上' : 金额 * 2", conditions.getDescription());
    }

    @Test
    void theDefaultValuePageOffersTheEnumValuesAndItsChoiceFillsTheRow() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j9-default-value.json"));
        assertTrue(outcome.printed.toString().contains("setVisible true [combovalue]"), outcome.printed.toString());
        DynamicObject row = FormRuns.view(outcome).getModel().getEntryEntity("dimensionmapentry").get(3);
        assertEquals("2", row.getString("dimdefaultvalue"));
        assertEquals("线下", row.getString("dimdefaultvaluename"));
    }

    @Test
    void clearingTheSourceFieldNameClearsTheFieldBehindIt() throws IOException {
        JSONObject run = AnalysisModelTablesTest.sample("j9-fetch-scheme.json");
        run.getJSONObject("form").put("actions", JSONArray.parseArray("[{\"rowClick\": \"dimensionmapentry\", \"row\": 2},"
                + " {\"click\": \"dimensionfieldname\"}, {\"closeChild\": \"pa_fieldselectpopup\", \"returnData\": {\"memo\": \"备注\"}},"
                + " {\"set\": \"dimensionfieldname\", \"row\": 2, \"value\": null}]"));
        FormView view = (FormView) Start.run(run.toJSONString()).result;
        assertEquals(null, view.getModel().getEntryEntity("dimensionmapentry").get(2).get("dimensionfield"));
    }
}
