package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/** J4: the dimension form (FAFDimensionEdit) picks its display fields through FAFRefPropsEdit. */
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
    void thePickerReturnsTheTickedFieldsAndKeepsLockedOnes() throws IOException {
        FormView picker = FormRuns.view(FormRuns.run(FormRuns.sample("j4-refprops.json")));
        assertEquals(Map.of("RefProps", List.of("name", "simplename")), picker.getReturnData());
        assertTrue(picker.isClosed());
    }
}
