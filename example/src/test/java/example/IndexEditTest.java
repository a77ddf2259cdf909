package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;

/**
 * J31: the index form (pa_fasindex, FAFIndexEdit) opens the model formula editor (FAFModelFormulaEdit) and the dimension
 * condition editor (FAFModelConditionEdit) and takes back what they return.
 */
class IndexEditTest {

    @BeforeAll
    static void freshMetadata() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @Test
    void theAggregateFormulaAndTheDimensionConditionAreSetInTheirEditors() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j31-index-edit.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("showForm faf_botp_simpleformula (Modal, callback actionid_set_value_by_dialog)"), printed);
        assertTrue(printed.contains("showErrorNotification 表达式有语法错误："), printed);
        assertTrue(printed.contains("showErrorNotification 表达式有语法错误：unknown field: tax。"), printed);
        FormView view = FormRuns.view(outcome);
        assertEquals("金额 * 2", view.getModel().getValue("aggregateformuladesc"));
        assertEquals("amount * 2", SerializationUtils.fromJsonString((String) view.getModel().getValue("aggregateformula_tag"),
                CRFormula.class).getExpression());

        String offered = printed.substring(printed.indexOf("showForm faf_botp_condition"), printed.indexOf("> open shown faf_botp_condition"));
        assertTrue(offered.contains("entitynumber=pa_m01") && offered.contains("\"id\":\"org\"") && offered.contains("\"id\":\"amount\""), offered);
        assertEquals("点击查看", view.getModel().getValue("dimensioncondition"));
        CRFormula condition = SerializationUtils.fromJsonString((String) view.getModel().getValue("dimensioncondition_tag"), CRFormula.class);
        assertEquals("amount > 0", condition.getExpression());
        assertEquals("金额 > 0", condition.getExprTran());
    }

    @Test
    void onlyTheFieldOfTheChosenAggregateObjectIsRequired() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j31-index-edit.json")));
        FieldEdit measure = view.getControl("aggmeasure");
        FieldEdit formula = view.getControl("aggregateformuladesc");
        view.getModel().setValue("aggregateobject", "A");
        view.getModel().setValue("aggregateobject", "B");
        assertFalse(measure.isMustInput());
        assertTrue(formula.isMustInput());
        view.getModel().setValue("aggregateobject", "A");
        assertTrue(measure.isMustInput());
        assertFalse(formula.isMustInput());
        view.getModel().setValue("aggregate", "1");
        assertFalse(measure.isMustInput());
    }
}
