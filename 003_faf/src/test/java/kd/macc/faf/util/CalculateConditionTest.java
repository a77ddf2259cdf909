package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;

/** Condition/formula rules of the fetch jobs: CalculateCondition turns rules into a script, ConditionExecutor runs them. */
class CalculateConditionTest {

    private static final String BILL = "faf_calc_condition_bill";

    /** item 0: account in (1001, 1002) or (flexfield = F1 and billno is empty) -> debit - credit; item 1: always -> credit */
    private static final String RULES = "{\"items\":["
            + "{\"condition\":{\"filterCondition\":{\"filterRow\":["
            + "{\"fieldName\":\"account\",\"compareType\":\"17\",\"value\":[{\"value\":\"1001\"},{\"value\":\"1002\"}]},"
            + "{\"fieldName\":\"flexfield\",\"compareType\":\"67\",\"value\":[{\"value\":\"F1\"}],\"logic\":\"1\",\"leftBracket\":\"(\"},"
            + "{\"fieldName\":\"billno\",\"compareType\":\"36\",\"logic\":\"0\",\"rightBracket\":\")\"}]}},"
            + "\"formula\":{\"expression\":\"debitlocal - creditlocal\",\"exprDesc\":\"借方-贷方\"}},"
            + "{\"condition\":{\"filterCondition\":{\"filterRow\":[]}},"
            + "\"formula\":{\"expression\":\"creditlocal\",\"exprDesc\":\"贷方\"}}]}";

    @BeforeAll
    static void declareBill() {
        MainEntityType bill = EntityMetadataCache.getDataEntityType(BILL);
        if (bill.getProperty("billno") == null) {
            bill.addProperty(new DynamicProperty("billno", String.class));
            DynamicObjectType entry = bill.entryType("entryentity");
            entry.addProperty(new DynamicProperty("account", Long.class));
            entry.addProperty(new DynamicProperty("debitlocal", BigDecimal.class));
            entry.addProperty(new DynamicProperty("creditlocal", BigDecimal.class));
            entry.addProperty(new DynamicProperty("credit", BigDecimal.class));
            entry.entryType("subentryentity").addProperty(new DynamicProperty("flexfield", String.class));
        }
    }

    private static Map<String, Object> ctx(Object account, String flex, String billno, String debit, String credit) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("entryentity.account", account);
        ctx.put("entryentity.subentryentity.flexfield", flex);
        ctx.put("billno", billno);
        ctx.put("entryentity.debitlocal", new BigDecimal(debit));
        ctx.put("entryentity.creditlocal", new BigDecimal(credit));
        return ctx;
    }

    @Test
    void rulesBecomeAnIndexScriptOverEntryPrefixedFields() {
        CalculateCondition condition = new CalculateCondition(BILL, RULES);
        assertEquals(new HashSet<>(Arrays.asList("entryentity.account", "entryentity.subentryentity.flexfield", "billno",
                "entryentity.debitlocal", "entryentity.creditlocal")), condition.parseProperty());
        assertEquals("(entryentity.debitlocal) - (entryentity.creditlocal)", condition.getCalculateExpress(0));
        assertEquals("(entryentity.creditlocal)", condition.getCalculateExpress(1));
        CalculateCondition nested = new CalculateCondition(BILL, "{\"items\":[{\"condition\":{\"filterCondition\":{\"filterRow\":[]}},"
                + "\"formula\":{\"expression\":\"creditlocal - credit\"}}]}");
        nested.parseProperty();
        assertEquals("(entryentity.creditlocal) - (entryentity.credit)", nested.getCalculateExpress(0), "a name inside another stays whole");

        condition.tranCondition();
        assertEquals("if (inValues(entryentity.account, \"1001\", \"1002\") || (equalsTo(entryentity.subentryentity.flexfield, \"F1\")"
                + " && isEmpty(billno))) {\n   return 0;\n}\n"
                + "if (true) {\n   return 1;\n}\n", condition.getConditionScript());
        assertEquals(Collections.singleton("F1"), condition.GetSubEntryFlexFieldValue());
    }

    @Test
    void firstMatchingRuleGivesTheValue() {
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) ConditionExecutor.exeMeasureCondition(
                ctx(1002L, null, null, "10", "3"), new CalculateCondition(BILL, RULES))));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) ConditionExecutor.exeMeasureCondition(
                ctx(2001L, "F1", " ", "10", "3"), new CalculateCondition(BILL, RULES))));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) ConditionExecutor.exeMeasureCondition(
                ctx(2001L, "F1", "B-1", "10", "3"), new CalculateCondition(BILL, RULES))), "falls to the catch-all rule");

        String onlyAccount = "{\"items\":[{\"condition\":{\"filterCondition\":{\"filterRow\":["
                + "{\"fieldName\":\"account\",\"compareType\":\"67\",\"value\":[{\"value\":\"1001\"}]}]}},"
                + "\"formula\":{\"expression\":\"debitlocal\"}}]}";
        assertNull(ConditionExecutor.exeMeasureCondition(ctx(1002L, null, null, "1", "1"), new CalculateCondition(BILL, onlyAccount)));
    }

    @Test
    void rowValuesOfAnArithmeticFormulaAreReadAsDecimals() {
        RowMeta meta = new RowMeta(new Field[] {
                new Field("entryentity.account", DataType.LongType), new Field("entryentity.subentryentity.flexfield", DataType.StringType),
                new Field("billno", DataType.StringType), new Field("entryentity.debitlocal", DataType.StringType),
                new Field("entryentity.creditlocal", DataType.BigDecimalType)});
        Object value = ConditionExecutor.exeMeasureCondition(new RowX(new Object[] {1001L, null, null, "12.5", null}),
                new CalculateCondition(BILL, RULES), meta);
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) value), "text read as a number, null as zero");
        assertEquals(BigDecimal.ZERO, ConditionExecutor.exeMeasureCondition(new RowX(new Object[] {1001L, null, null, "n/a", null}),
                new CalculateCondition(BILL, RULES), meta), "a value that is no number makes the result zero");
    }

    @Test
    void filterRowsThatCannotBecomeAScriptAreRejected() {
        CalculateCondition condition = new CalculateCondition(BILL, RULES);
        String unbalanced = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"36\",\"leftBracket\":\"(\"}]}";
        String unknownCompare = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"999\"}]}";
        String noValue = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"62\"}]}";
        for (String json : new String[] {unbalanced, unknownCompare, noValue}) {
            FilterCondition filter = SerializationUtils.fromJsonString(json, FilterCondition.class);
            assertThrows(KDBizException.class, () -> condition.filterToExpress(filter), json);
        }
        assertEquals("true", condition.filterToExpress(new FilterCondition()));
    }
}
