package kd.macc.faf.formula.visitor;

import java.util.Map;

import kd.macc.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.VariableNode;
import kd.macc.faf.formula.parse.Lexer;
import kd.macc.faf.formula.parse.Parser;

/**
 * 把公式里的复合指标（按编码在指标表中查到的 FAFCompositeIndex）换成它自己的公式树，逐层展开到基础指标
 */
public class ExpandCompositeIndicesVisitor implements ExpressionVisitor {

    private final Map<String, FAFIndex> indexMap;

    public ExpandCompositeIndicesVisitor(Map<String, FAFIndex> indexMap) {
        this.indexMap = indexMap;
    }

    @Override
    public ExpressionNode visitVariable(VariableNode node) {
        FAFIndex index = indexMap == null ? null : indexMap.get(node.getName());
        if (index instanceof FAFCompositeIndex) {
            String formula = ((FAFCompositeIndex) index).getIndexformula();
            return new Parser(new Lexer(formula)).parse().accept(this);
        }
        return node;
    }
}
