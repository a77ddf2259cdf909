package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.util.Tuple2;
import kd.bos.exception.KDBizException;

/** Report formulas of CalculateUtils: [n] references, row-by-row evaluation, dependent formulas expanded, item escaping. */
class CalculateUtilsTest {

    private static Map<String, BigDecimal> row(Object... keyValues) {
        Map<String, BigDecimal> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], new BigDecimal(keyValues[i + 1].toString()));
        }
        return map;
    }

    @Test
    @SuppressWarnings("unchecked")
    void formulaIsEvaluatedOnEveryRowAndAFailingRowGivesNull() {
        CalculateUtils<BigDecimal> utils = new CalculateUtils<>(
                row("1", 2, "2", 3, "3", 4), row("1", 1, "2", 0, "3", 5), row("1", 1, "2", 2));
        List<BigDecimal> values = utils.calculate("[1] + [2] * [3]");
        assertEquals(0, new BigDecimal("14").compareTo(values.get(0)));
        assertEquals(0, BigDecimal.ONE.compareTo(values.get(1)));
        assertEquals(null, values.get(2), "a row missing [3] gives null");

        List<BigDecimal> divided = utils.calculate("[3] / [2]", v -> v.setScale(2, RoundingMode.HALF_UP));
        assertEquals(new BigDecimal("1.33"), divided.get(0));
        assertEquals(null, divided.get(1), "division by zero gives null");

        assertThrows(KDBizException.class, () -> utils.calculate(""));
        assertThrows(KDBizException.class, () -> new CalculateUtils<BigDecimal>(Collections.emptyMap(), 0).calculate("[1]"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dependentFormulasAreExpandedAndBrokenOnesSkipped() {
        CalculateUtils<BigDecimal> utils = new CalculateUtils<>(row("3", 1, "4", 2, "5", 3));
        Map<String, String> formulas = new HashMap<>();
        formulas.put("1", "[2]+[3]");
        formulas.put("2", "[4]+[5]");
        formulas.put("6", "[7]");
        formulas.put("7", "[6]");
        formulas.put("8", "[9]");
        Map<String, String> expanded = utils.depend2Independent(formulas);
        assertEquals("([4]+[5])+[3]", expanded.get("1"));
        assertEquals("[4]+[5]", expanded.get("2"));
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), expanded.keySet(), "cycles and undefined items are skipped");
        assertEquals(expanded, utils.depend2Independent(formulas), "a second call expands the same");

        Map<String, String> one = new HashMap<>();
        one.put("1", "[2]+[3]");
        one.put("2", "[4]*[5]");
        List<Tuple2<String, List<BigDecimal>>> results = new CalculateUtils<>(row("3", 1, "4", 2, "5", 3)).calculate(one);
        for (Tuple2<String, List<BigDecimal>> result : results) {
            BigDecimal expected = "1".equals(result.t1) ? new BigDecimal("7") : new BigDecimal("6");
            assertEquals(0, expected.compareTo(result.t2.get(0)), result.t1);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void missingItemTakesTheDefaultOfTheIfNullFunctionInEveryRow() {
        CalculateUtils<BigDecimal> utils = new CalculateUtils<>(row("1", 5), row("1", 7));
        utils.setIfNullFunction(number -> BigDecimal.TEN);
        Map<String, String> formulas = Collections.singletonMap("3", "[1]-[2]");
        String formula = utils.depend2Independent(formulas).get("3");
        assertEquals("[1]-[2]", formula);
        List<BigDecimal> values = utils.calculate(formula);
        assertEquals(0, new BigDecimal("-5").compareTo(values.get(0)));
        assertEquals(0, new BigDecimal("-3").compareTo(values.get(1)));

        CalculateUtils<BigDecimal> lastRowMissing = new CalculateUtils<>(row("1", 5, "2", 4), row("1", 7));
        lastRowMissing.setIfNullFunction(number -> BigDecimal.TEN);
        values = lastRowMissing.calculate(lastRowMissing.depend2Independent(formulas).get("3"));
        assertEquals(0, BigDecimal.ONE.compareTo(values.get(0)), "the default does not replace a row's own value");
        assertEquals(0, new BigDecimal("-3").compareTo(values.get(1)));
    }

    @Test
    void formulaItemsAreBracketedEscapedAndSplit() {
        assertEquals("[AY0]+[AZ0]", CalculateUtils.format("AY0+AZ0"));
        assertEquals("[BNLJ]-([BNLJ1]*[2])", CalculateUtils.format("BNLJ-(BNLJ1*2)"));
        assertEquals("x(y)", CalculateUtils.format("a(b)", item -> "a".equals(item) ? "x" : "y"));

        String escaped = CalculateUtils.formulaItemFormat("1.2(3)*4");
        assertEquals("1G_29_30_8_4", escaped);
        assertEquals("1.2(3)*4", CalculateUtils.restoreFormulaItem(escaped, false));
        assertEquals("a_b", CalculateUtils.formulaItemFormat("a-b"));
        assertEquals("a_b", CalculateUtils.restoreFormulaItem(CalculateUtils.formulaItemFormat("a_b"), false));

        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d")), CalculateUtils.getElementFromFormula("a + b*(c-d)"));
        assertTrue(CalculateUtils.ELEMENT_PATTERN.matcher("[A1]").matches());
    }
}
