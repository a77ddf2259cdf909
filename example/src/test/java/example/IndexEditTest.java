package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.FormView;

/** J31: the index form (pa_fasindex, FAFIndexEdit) opens the model formula editor and takes back what it returns. */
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
    void theAggregateFormulaIsSetInTheModelFormulaEditor() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j31-index-edit.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("showForm faf_botp_simpleformula (Modal, callback actionid_set_value_by_dialog)"), printed);
        assertTrue(printed.contains("showErrorNotification 表达式有语法错误："), printed);
        assertTrue(printed.contains("showErrorNotification 表达式有语法错误：unknown field: tax。"), printed);
        FormView view = FormRuns.view(outcome);
        assertEquals("金额 * 2", view.getModel().getValue("aggregateformuladesc"));
        assertEquals("amount * 2", SerializationUtils.fromJsonString((String) view.getModel().getValue("aggregateformula_tag"),
                CRFormula.class).getExpression());
    }
}
