package kd.macc.faf.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.fas.exception.FAFFormulaTranslationException;

/** J31: the formula editor checks a composite index formula and shows it with the index names. */
class FAFFormulaCalculationDataHelperTest {

    private static void index(String number, String name) {
        DynamicObject index = MemoryStore.newRow("pa_fasindex");
        index.set("system", 1L);
        index.set("number", number);
        index.set("name", name);
        MemoryStore.get().save("pa_fasindex", index);
    }

    @Test
    void translatesIndexNumbersToNamesAndRefusesUnknownOrConstantFormulas() {
        MemoryStore.get().clear();
        index("rev", "Revenue");
        index("cost", "Cost");

        assertEquals("( Revenue - Cost ) / Revenue + power( Revenue , 2 )",
                FAFFormulaCalculationDataHelper.translateFormulaExpression("(rev-cost)/rev+power(rev,2)", 1L));

        FAFFormulaTranslationException unknown = assertThrows(FAFFormulaTranslationException.class,
                () -> FAFFormulaCalculationDataHelper.translateFormulaExpression("rev + tax", 1L));
        assertTrue(unknown.getMessage().contains("tax"), unknown.getMessage());
        assertThrows(FAFFormulaTranslationException.class,
                () -> FAFFormulaCalculationDataHelper.translateFormulaExpression("1 + 2", 1L));
        assertThrows(FAFFormulaTranslationException.class,
                () -> FAFFormulaCalculationDataHelper.translateFormulaExpression("offset(rev, 30)", 1L));
    }
}
