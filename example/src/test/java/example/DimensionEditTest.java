package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ItemClassEdit;

/**
 * J4: the dimension form (FAFDimensionEdit), opened by a user with the permission it checks, picks its display fields
 * through FAFRefPropsEdit and takes the type field of the source it is given.
 */
class DimensionEditTest {

    @Test
    void displayFieldsComeFromThePickerWithFieldsInUseLocked() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j4-dimension-edit.json"));
        FormView view = FormRuns.view(outcome);
        FormShowParameter opened = view.getFormShowParameter();
        assertTrue(outcome.printed.toString().contains("faf_refpropsedit"), outcome.printed.toString());
        List<String> fields = view.getModel().getEntryEntity("dimensionentryentity").stream()
                .map(r -> r.getString("fieldnumber") + ":" + r.getString("fieldname")).collect(Collectors.toList());
        assertEquals(List.of("number:编码", "name:名称", "simplename:简称"), fields);
        assertEquals("pa_dimension", opened.getFormId());
    }

    @Test
    void aMaterialSourceGivesTheDimensionItsGroupTypeField() throws IOException {
        FormView view = FormRuns.view(FormRuns.run(FormRuns.sample("j4-dimension-source.json")));
        assertEquals("group", view.getModel().getValue("typefield"));
        assertEquals("bd_materialgroup", view.getModel().getValue("grouptype"));
        assertEquals("物料分组", ((ItemClassEdit) view.getControl("group")).getCaption().toString());
        assertEquals(2, view.getModel().getEntryEntity("dimensionentryentity").size());
    }

    @Test
    void withoutThePermissionTheFormIsRefused() throws IOException {
        JSONObject run = FormRuns.sample("j4-dimension-edit.json");
        run.getJSONObject("rows").remove("perm_userperm");
        String printed = FormRuns.run(run).printed.toString();
        assertTrue(printed.contains("open refused: 无“"), printed);
        assertFalse(printed.contains("opened"), printed);
    }

    @Test
    void thePickerReturnsTheTickedFieldsAndKeepsLockedOnes() throws IOException {
        FormView picker = FormRuns.view(FormRuns.run(FormRuns.sample("j4-refprops.json")));
        assertEquals(Map.of("RefProps", List.of("name", "simplename")), picker.getReturnData());
        assertTrue(picker.isClosed());
    }
}
