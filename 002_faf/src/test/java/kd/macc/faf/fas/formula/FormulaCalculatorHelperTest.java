package kd.macc.faf.fas.formula;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.macc.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.faf.fas.index.model.FAFIndex;

class FormulaCalculatorHelperTest {

    private static Map<String, BigDecimal> params(Object... pairs) {
        Map<String, BigDecimal> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], new BigDecimal(pairs[i + 1].toString()));
        }
        return map;
    }

    private static void assertValue(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "got " + actual);
    }

    @Test
    void calculatesArithmeticWithPrecedenceAndFunctions() throws Exception {
        Map<String, BigDecimal> p = params("A", 3, "B", 4);
        assertValue("11", FormulaCalculatorHelper.calculate("A + B * 2", p));
        assertValue("14", FormulaCalculatorHelper.calculate("(A + B) * 2", p));
        assertValue("-2", FormulaCalculatorHelper.calculate("A - B - 1", p));
        assertValue("0.75", FormulaCalculatorHelper.calculate("A / B", p));
        assertValue("10", FormulaCalculatorHelper.calculate("power(A, 2) + 1", p));
        assertValue("0.25", FormulaCalculatorHelper.calculate("power(B, -1)", p));
        assertThrows(ArithmeticException.class, () -> FormulaCalculatorHelper.calculate("A / (B - 4)", p));
    }

    @Test
    void calculatesOffsetThroughTheFlatCompositeFormula() throws Exception {
        // growth = rev - offset(rev, -1): the composite's flat formula names the prior-period value of_rev_n1
        FAFCompositeIndex growth = new FAFCompositeIndex(null, 1L);
        growth.setNumber("growth");
        growth.setIndexformula("rev - offset(rev, -1)");
        Map<String, FAFIndex> all = new HashMap<>();
        all.put("growth", growth);
        growth.setAllIndexMap(all);

        String flat = growth.getFlatElementaryIndexFormula();
        assertEquals("rev - of_rev_n1", flat);
        assertValue("30", FormulaCalculatorHelper.calculate(flat, params("rev", 130, "of_rev_n1", 100)));
    }

    @Test
    void tryCalculateRefusesEmptyBrokenAndOutOfRangeFormulas() {
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate(" "));
        assertThrows(RuntimeException.class, () -> FormulaCalculatorHelper.tryCalculate("A + * B"));
        ParseException outOfRange = assertThrows(ParseException.class,
                () -> FormulaCalculatorHelper.tryCalculate("A + offset(A, 25)"));
        assertTrue(outOfRange.getMessage().contains("-24,24"), outOfRange.getMessage());
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate("offset(A, B)"));

        assertDoesNotThrow(() -> FormulaCalculatorHelper.tryCalculate("A / (B - B) + offset(A, -24)"));
    }
}
