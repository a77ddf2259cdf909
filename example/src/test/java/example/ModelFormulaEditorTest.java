package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRFormula;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.bservice.ConditionViewParam;
import kd.macc.faf.bservice.FAFModelConditionEdit;
import kd.macc.faf.bservice.FAFModelFormulaEdit;
import kd.macc.faf.dto.TagTextFiledData;

/**
 * J31: the elementary index's model formula editor (faf_botp_simpleformula, FAFModelFormulaEdit) and dimension condition
 * editor (faf_botp_condition, FAFModelConditionEdit), opened as the index form opens them, on the fields of model M01.
 */
class ModelFormulaEditorTest {

    /** Entity types grow as runs use them: each run here starts from no metadata and leaves none behind. */
    @BeforeEach
    void freshMetadata() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    /** Stores the rows of the index run file, then opens the editor from an index form as FAFIndexEdit does. */
    private static FormShowParameter opened(boolean condition) throws IOException {
        JSONObject run = FormRuns.sample("j31-index-formula-editor.json");
        run.remove("form");
        ServiceRun.metadata(run);
        Start.run(run.toJSONString());
        FormView index = new FormView(new FormShowParameter(), new FormDataModel(EntityMetadataCache.getDataEntityType("pa_fasindex"),
                new DynamicObject(EntityMetadataCache.getDataEntityType("pa_fasindex"))));
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        index.addPlugin(plugin);
        if (condition) {
            ConditionViewParam param = new ConditionViewParam();
            param.setModeltype("0");
            param.setModelId(2001L);
            param.setEntitynumber("pa_m01");
            FAFModelConditionEdit.openBy(plugin, "set_dimension_filter", param);
        } else {
            TagTextFiledData data = new TagTextFiledData("aggregateformuladesc", "aggregateformula_tag");
            data.getParams().put("modeltype", "0");
            data.getParams().put("modelid", 2001L);
            data.getParams().put("entityNumber", "pa_m01");
            FAFModelFormulaEdit.openBy(plugin, data);
        }
        List<FormShowParameter> shown = index.getShownForms();
        return shown.get(shown.size() - 1);
    }

    private static Start.Outcome edit(FormShowParameter shown, String plugin, String... expressions) {
        JSONObject form = new JSONObject();
        form.put("kind", "form");
        form.put("formId", shown.getFormId());
        form.put("plugins", List.of(plugin));
        form.put("controls", JSON.parseObject("{\"btnok\": \"Button\", \"btnnotequal\": \"Button\"}"));
        form.put("customParams", new JSONObject(shown.getCustomParams()));
        com.alibaba.fastjson.JSONArray actions = new com.alibaba.fastjson.JSONArray();
        for (String expression : expressions) {
            actions.add(JSON.parseObject("{\"set\": \"fexpression\"}").fluentPut("value", expression));
            actions.add(JSON.parseObject("{\"click\": \"btnok\"}"));
        }
        form.put("actions", actions);
        Start.Outcome outcome = new Start.Outcome();
        FormRun.run(form, outcome);
        return outcome;
    }

    @Test
    void aModelFormulaOverTheModelFieldsIsReturnedWithItsCaptions() throws IOException {
        FormShowParameter shown = opened(false);
        assertEquals("faf_botp_simpleformula", shown.getFormId());
        Start.Outcome outcome = edit(shown, "kd.macc.faf.bservice.FAFModelFormulaEdit", "amount * * 2", "tax * 2", "amount * 2");
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("showErrorNotification 表达式有语法错误："), printed);
        assertTrue(printed.contains("showErrorNotification 表达式有语法错误：unknown field: tax。"), printed);
        TagTextFiledData data = (TagTextFiledData) FormRuns.view(outcome).getReturnData();
        assertEquals("金额 * 2", data.getText());
        assertEquals("amount * 2", SerializationUtils.fromJsonString(data.getValue(), CRFormula.class).getExpression());
    }

    /** The condition editor has a filter control, which run files cannot declare: the host's part done here. */
    @Test
    void aDimensionConditionIsReturnedAsJsonForTheIndex() throws IOException {
        FormShowParameter shown = opened(true);
        assertEquals("faf_botp_condition", shown.getFormId());
        FormView view = new FormView(shown, new FormDataModel(EntityMetadataCache.getDataEntityType("faf_botp_condition"),
                new DynamicObject(EntityMetadataCache.getDataEntityType("faf_botp_condition"))));
        FilterGrid filterGrid = new FilterGrid();
        filterGrid.setKey("ffiltergrid");
        view.addControl(filterGrid);
        FAFModelConditionEdit plugin = new FAFModelConditionEdit();
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        assertTrue(filterGrid.getFilterColumns().stream().map(c -> (String) c.get("fieldName"))
                .allMatch(f -> f.startsWith("org") || f.startsWith("period") || f.startsWith("amount")), filterGrid.getFilterColumns().toString());
        view.getModel().setValue("fexpression", "amount > 0");
        view.click("btnok");
        @SuppressWarnings("unchecked")
        Map<String, Object> returned = (Map<String, Object>) view.getReturnData();
        CRFormula condition = SerializationUtils.fromJsonString((String) returned.get("conditionJson"), CRFormula.class);
        assertEquals("amount > 0", condition.getExpression());
        assertEquals("金额 > 0", condition.getExprTran());
        assertEquals("点击查看", returned.get("conditionDesc"));
    }
}
