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

/**
 * J31: the elementary index's dimension condition editor (faf_botp_condition, FAFModelConditionEdit), opened as the
 * index form opens it, on the fields of model M01 (its formula editor: IndexEditTest).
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
    private static FormShowParameter opened() throws IOException {
        JSONObject run = FormRuns.sample("j31-index-formula-editor.json");
        run.remove("form");
        ServiceRun.metadata(run);
        Start.run(run.toJSONString());
        FormView index = new FormView(new FormShowParameter(), new FormDataModel(EntityMetadataCache.getDataEntityType("pa_fasindex"),
                new DynamicObject(EntityMetadataCache.getDataEntityType("pa_fasindex"))));
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        index.addPlugin(plugin);
        ConditionViewParam param = new ConditionViewParam();
        param.setModeltype("0");
        param.setModelId(2001L);
        param.setEntitynumber("pa_m01");
        FAFModelConditionEdit.openBy(plugin, "set_dimension_filter", param);
        List<FormShowParameter> shown = index.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /** The condition editor has a filter control, which run files cannot declare: the host's part done here. */
    @Test
    void aDimensionConditionIsReturnedAsJsonForTheIndex() throws IOException {
        FormShowParameter shown = opened();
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
