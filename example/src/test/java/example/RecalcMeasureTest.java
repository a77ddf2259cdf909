package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormView;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/** J13: the recalculation form (FAFRecalcMeasureFormPlugin) refuses periods that are closed for the model. */
class RecalcMeasureTest {

    /** The form's metadata: org and accountperiod are multi-select references (rows with "fbasedataid"). */
    static void declareMultiSelect(String entity, String field, String baseEntity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getProperties().get(field) instanceof MulBasedataProp) {
            return;
        }
        if (type.getProperties().get(field) != null) {
            type.getProperties().remove(type.getProperties().get(field));
        }
        DynamicObjectType item = new DynamicObjectType(field);
        BasedataProp ref = new BasedataProp("fbasedataid", EntityMetadataCache.getDataEntityType(baseEntity));
        ref.setBaseEntityId(baseEntity);
        item.addProperty(ref);
        MulBasedataProp prop = new MulBasedataProp(field, item);
        prop.setBaseEntityId(baseEntity);
        type.addProperty(prop);
    }

    /** The form's multi-select reference controls org and accountperiod (the run file's "basedata" makes single ones). */
    public static class MultiSelectControls extends AbstractFormPlugin {
        @Override
        public void initialize() {
            for (String[] f : new String[][]{{"org", "bos_org"}, {"accountperiod", "bd_period"}}) {
                MulBasedataEdit edit = new MulBasedataEdit();
                edit.setKey(f[0]);
                edit.setBaseEntityId(f[1]);
                ((FormView) getView()).addControl(edit);
            }
        }
    }

    static FormView run(JSONObject run) {
        declareMultiSelect("pa_recalcmeasure", "org", "bos_org");
        declareMultiSelect("pa_recalcmeasure", "accountperiod", "bd_period");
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
