package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormView;
import kd.macc.faf.fas.dto.FAFFormulaResultDTO;

/**
 * J31: the composite index's formula editor (pa_fasfomulacalculation, FAFCalculationFormulaEdit) and the custom-function
 * picker it opens (faf_customfunction, FAFCustomFunctionFormPlugin).
 */
class IndexFormulaEditorTest {

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    static Start.Outcome run(String file) throws IOException {
        return FormRuns.run(FormRuns.sample(file));
    }

    @Test
    void aValidFormulaIsReturnedAndAnInvalidOneShowsWhyNot() throws IOException {
        Start.Outcome outcome = run("j31-index-formula-editor.json");
        FormView view = FormRuns.view(outcome);
        FAFFormulaResultDTO result = (FAFFormulaResultDTO) view.getReturnData();
        assertEquals("(rev - cost) / rev", result.getFormulaExpress());
        assertEquals("( 收入 - 成本 ) / 收入", result.getFormulaExpressTranslationDesc());
        assertEquals("毛利率", result.getDesc());
        assertEquals(List.of(13001L, 13002L), result.getIndexArgs().stream()
                .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
        // the dimensions offered are those common to the formula's indexes
        assertEquals(List.of("org", "period"), view.getModel().getEntryEntity("dimensionentry").stream()
                .map(r -> r.getString("dimensionnumber")).collect(Collectors.toList()));

        String printed = outcome.printed.toString();
        assertTrue(printed.contains("> set text_formula = (rev - cost / rev\n> operation confirm\n  invokeOperation confirm\n"
                + "  showErrorNotification 语法错误：表达式语法存在错误，解析失败。"), printed);
        assertTrue(printed.contains("showErrorNotification 语法错误：存在不合法参数 （tax）。"), printed);
        assertEquals(List.of("cost"), view.getModel().getEntryEntity("indexentry").stream()
                .map(r -> r.getString("indexnumber")).collect(Collectors.toList()));
        assertTrue(printed.contains("showForm faf_customfunction (Modal, callback formula_customfunction)"));
        assertEquals("rev - tax ABS(", view.getModel().getValue("text_formula"));
    }

    @Test
    void theFunctionPickerListsEnabledFunctionsAndReturnsTheOneClicked() throws IOException {
        Start.Outcome outcome = run("j31-custom-function-picker.json");
        FormView view = FormRuns.view(outcome);
        assertEquals(List.of("OFFSET", "POWER"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("functioncode")).collect(Collectors.toList()));
        assertTrue(outcome.printed.toString().contains("setEnable false [btnok]\n> click row 1 of entryentity\n  setEnable true [btnok]"));
        assertEquals("{\"function\":\"power(index,value)\"}", view.getReturnData());
    }

    @Test
    void aFormulaThatCannotBeReadWhenTheEditorOpensIsNotReturned() throws IOException {
        JSONObject run = FormRuns.sample("j31-index-formula-editor.json");
        run.getJSONObject("form").getJSONObject("customParams").put("text_formula", "rev - tax");
        run.getJSONObject("form").put("actions", JSONArray.parseArray("[{\"operation\": \"confirm\"}]"));
        FormView view = FormRuns.view(FormRuns.run(run));
        assertEquals(null, view.getReturnData());
        assertEquals(false, view.getModel().getValue("is_valid"));
    }
}
