package kd.macc.faf.formula.visitor;

import java.util.ArrayList;
import java.util.List;

import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.FunctionNode;
import kd.macc.faf.formula.node.OperatorNode;
import kd.macc.faf.formula.node.VariableNode;

/**
 * 依次用加入的各访问者改写整棵树，前一个的结果交给后一个
 */
public class CompositeVisitor implements ExpressionVisitor {

    private final List<ExpressionVisitor> visitors = new ArrayList<>();

    public CompositeVisitor addVisitor(ExpressionVisitor visitor) {
        visitors.add(visitor);
        return this;
    }

    private ExpressionNode applyAll(ExpressionNode node) {
        ExpressionNode result = node;
        for (ExpressionVisitor visitor : visitors) {
            result = result.accept(visitor);
        }
        return result;
    }

    @Override
    public ExpressionNode visitConstant(ConstantNode node) {
        return applyAll(node);
    }

    @Override
    public ExpressionNode visitVariable(VariableNode node) {
        return applyAll(node);
    }

    @Override
    public ExpressionNode visitOperator(OperatorNode node) {
        return applyAll(node);
    }

    @Override
    public ExpressionNode visitFunction(FunctionNode node) {
        return applyAll(node);
    }
}
