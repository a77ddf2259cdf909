package kd.macc.faf.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.macc.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;

class FormulaEngineTest {

    private static FAFCompositeIndex composite(Map<String, FAFIndex> indexMap, String number, String formula) {
        FAFCompositeIndex index = new FAFCompositeIndex(null, (long) indexMap.size() + 1);
        index.setNumber(number);
        index.setIndexformula(formula);
        indexMap.put(number, index);
        return index;
    }

    @Test
    void extractsEachVariableOnceInOrder() {
        ExpressionNode root = FormulaEngine.parseExpressionOriginalNode("rev + power(cost, 2) / offset(rev, -1) - 3");
        assertEquals(Arrays.asList("rev", "cost"), FormulaEngine.parseVariableNodes(root));
        assertTrue(FormulaEngine.containsOffSetFunction(root));
    }

    @Test
    void unparsableFormulaGivesZero() {
        ExpressionNode root = FormulaEngine.parseExpressionOriginalNode("rev + * cost");
        assertTrue(root instanceof ConstantNode);
        assertEquals(0, ((ConstantNode) root).getValue().signum());
        assertTrue(FormulaEngine.parseExpressionOriginalNode("unknownfn(rev)") instanceof ConstantNode);
    }

    @Test
    void expandsCompositeIndicesKeepingPrecedence() {
        Map<String, FAFIndex> indexMap = new HashMap<>();
        composite(indexMap, "margin", "rev - cost");
        composite(indexMap, "rate", "margin / rev");

        assertEquals("(rev - cost) / rev * 100", FormulaEngine.parseExpression("rate * 100", indexMap));
        assertEquals("1 - (rev - cost)", FormulaEngine.parseExpression("1 - margin", indexMap));
    }

    @Test
    void pushesOffsetsDownToElementaryIndices() {
        Map<String, FAFIndex> indexMap = new HashMap<>();
        composite(indexMap, "lagged", "rev / offset(cost, -1)");

        assertEquals("offset(rev, -1) / offset(cost, -2) + 2",
                FormulaEngine.parseExpression("offset(lagged, -1) + 2", indexMap));
        assertEquals("rev", FormulaEngine.parseExpression("offset(offset(rev, 1), -1)", indexMap));
    }
}
