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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.dto.TagTextFiledData;

/**
 * J9: a fetch scheme (FAFSyncDataSchemaEdit) matches its dimensions to the source entity's fields, lets the user pick a
 * source field in the field popup (FAFSelectFieldDialogPlugin) and set a value condition (SyncDataConditionDialogPlugin),
 * and asks for a column-to-row dimension before the column-to-row dialog.
 */
class FetchSchemeTest {

    /** The source entity's metadata: org and period references, a text and an amount field. */
    static void declareSource() {
        MainEntityType t = EntityMetadataCache.getDataEntityType("pa_srcdata");
        if (t.getProperties().get("amount") != null) {
            return;
        }
        BasedataProp org = new BasedataProp("org", EntityMetadataCache.getDataEntityType("bos_org"));
        org.setBaseEntityId("bos_org");
        org.setDisplayName(new LocaleString("组织"));
        t.addProperty(org);
        BasedataProp period = new BasedataProp("period", EntityMetadataCache.getDataEntityType("bd_period"));
        period.setBaseEntityId("bd_period");
        period.setDisplayName(new LocaleString("期间"));
        t.addProperty(period);
        TextProp memo = new TextProp("memo");
        memo.setDisplayName(new LocaleString("备注"));
        t.addProperty(memo);
        DecimalProp amount = new DecimalProp("amount");
        amount.setDisplayName(new LocaleString("金额"));
        t.addProperty(amount);
    }

    @Test
    void autoMatchFillsTheDimensionsAndThePopupFillsTheRest() throws IOException {
        declareSource();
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
    void theDefaultValuePageOffersTheEnumValuesAndReturnsTheChosenOne() throws IOException {
        JSONObject run = FormRuns.sample("j9-default-value.json");
        JSONObject form = (JSONObject) run.remove("form");
        Start.Outcome outcome = Start.run(run.toJSONString());
        // the fetch scheme hands the page the dimension's current value and enum values as an object
        form.put("customParams", new JSONObject().fluentPut("defaultfield",
                new DefaultCombo("1", new java.util.LinkedHashMap<>(Map.of("1", "线上", "2", "线下")))));
        FormRun.run(form, outcome);
        FormView view = (FormView) outcome.result;
        assertEquals(2, ((ComboEdit) view.getControl("combovalue")).getComboItems().size());
        assertTrue(view.isVisible("combovalue") && !view.isVisible("textvalue"));
        DefaultCombo chosen = (DefaultCombo) view.getReturnData();
        assertEquals("2", chosen.getValue());
        assertEquals("线下", chosen.getComboEnumMap().get(chosen.getValue()));
    }
}
