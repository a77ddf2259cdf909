package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

/**
 * J38: the field picker (EntityFieldSelcectPlugin) the get-value model form opens on a dimension row lists the bill's
 * fields that refer to the dimension's source, wants one ticked, and hands the ticked one back to the row.
 */
class EntityFieldSelectTest {

    @Test
    void thePickerListsTheBillsOrgFieldsAndTheTickedOneFillsTheRow() throws IOException {
        Start.Outcome outcome = GetValueModelListTest.run("j38-field-picker.json");
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("> click btnok\n  showTipNotification 请选择一个“字段”。\n"), printed);
        assertTrue(printed.contains("faf_entityfieldselect model: {entryentity=[{seq=1, fieldkey=org, fieldname=结算组织}, "
                + "{seq=2, fieldkey=salesorg, fieldname=销售组织}]}"), printed);
        DynamicObject row = ((FormView) outcome.result).getModel().getEntryEntity("entryentitydimension").get(0);
        assertEquals("salesorg", row.getString("billfieldv"));
        assertEquals("销售组织", row.getString("billfield"));
    }
}
