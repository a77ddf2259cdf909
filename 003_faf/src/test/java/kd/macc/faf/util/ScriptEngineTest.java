package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** ScriptEngine: condition scripts run to the index of the matching branch, variables are extracted from scripts. */
class ScriptEngineTest {

    private final ScriptEngine engine = ScriptEngine.getEngine();

    @Test
    void conditionScriptReturnsTheFirstMatchingIndexOrNothing() {
        String script = "if (equalsTo(entryentity.org, \"100\") && greaterThan(amount, \"0\")) {\n   return 0;\n}\n"
                + "if (inValues(entryentity.org, \"200\", \"300\") || isEmpty(entryentity.org)) {\n   return 1;\n}\n";
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("entryentity.org", 100L);
        ctx.put("amount", new BigDecimal("5.5"));
        assertEquals(0, engine.getIntValue(engine.runScript(script, ctx), -1));

        ctx.put("amount", BigDecimal.ZERO);
        assertEquals(-1, engine.getIntValue(engine.runScript(script, ctx), -1), "no branch matches");

        ctx.put("entryentity.org", 300L);
        assertEquals(1, engine.getIntValue(engine.runScript(script, ctx), -1));
        ctx.put("entryentity.org", null);
        assertEquals(1, engine.getIntValue(engine.runScript(script, ctx), -1));

        assertEquals(-1, engine.getIntValue("0", -1), "only an Integer result is an index");
        assertNull(engine.runScript("if (false) { return 0; }", ctx));
    }

    @Test
    void failuresComeOutAsRunFormulaBizExceptions() {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("a", 1);
        KDBizException undefined = assertThrows(KDBizException.class, () -> engine.runScript("return a + b;", ctx));
        assertEquals("RunFormulaException", undefined.getErrorCode().getCode());
        assertThrows(KDBizException.class, () -> engine.runScript("if (a > { return 1; }", ctx));
        assertThrows(KDBizException.class, () -> engine.runScript("return a / 0;", ctx));
        assertThrows(KDBizException.class, () -> engine.runScript("return new java.util.ArrayList();", ctx),
                "scripts may not create Java objects");
    }

    @Test
    void variablesAreCollectedFromEveryKindOfStatementButNotFunctionNames() {
        String script = "var total = base.amount * rate;\n"
                + "if (isEmpty(org.number)) { return 0; } else if (flag) { total = total + extra; } else { return -1; }\n"
                + "for (var i = 0; i < count; i++) { total += step; }\n"
                + "while (w > 0) { w--; }\n"
                + "switch (kind) { case 1: total = c1; break; default: total = c2; }\n"
                + "return ok ? total : ROUND(fallback, 2);";
        assertEquals(new HashSet<>(Arrays.asList("base.amount", "rate", "org.number", "flag", "total", "extra", "i",
                "count", "step", "w", "kind", "c1", "c2", "ok", "fallback")), engine.extractVariables(script));

        assertThrows(KDBizException.class, () -> engine.extractVariables("if (a"));
    }
}
