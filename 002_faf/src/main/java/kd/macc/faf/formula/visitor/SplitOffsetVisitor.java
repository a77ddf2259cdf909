package kd.macc.faf.formula.visitor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.macc.faf.formula.FunctionRegistry;
import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.FunctionNode;
import kd.macc.faf.formula.node.OperatorNode;
import kd.macc.faf.formula.node.VariableNode;

/**
 * 把作用在子式上的 offset 拆到其中每个指标上：offset(A / B, -1) 即 offset(A, -1) / offset(B, -1)；
 * 常量不偏移，内层 offset 的偏移量累加。结果中 offset 只包着单个指标。
 */
public class SplitOffsetVisitor implements ExpressionVisitor {

    @Override
    public ExpressionNode visitFunction(FunctionNode node) {
        BigDecimal offset = SimplifyOffsetVisitor.offsetOf(node);
        if (offset == null) {
            return ExpressionVisitor.super.visitFunction(node);
        }
        return shift(node.getArguments().get(0), offset);
    }

    private ExpressionNode shift(ExpressionNode node, BigDecimal offset) {
        if (node instanceof VariableNode) {
            if (offset.signum() == 0) {
                return node;
            }
            return new FunctionNode(FunctionRegistry.FUNCTION_OFFSET, Arrays.asList(node, new ConstantNode(offset)));
        }
        if (node instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) node;
            return new OperatorNode(operatorNode.getOperator(), shift(operatorNode.getLeft(), offset), shift(operatorNode.getRight(), offset));
        }
        if (node instanceof FunctionNode) {
            BigDecimal innerOffset = SimplifyOffsetVisitor.offsetOf(node);
            FunctionNode functionNode = (FunctionNode) node;
            if (innerOffset != null) {
                return shift(functionNode.getArguments().get(0), offset.add(innerOffset));
            }
            return new FunctionNode(functionNode.getFunctionName(),
                    functionNode.getArguments().stream().map(arg -> shift(arg, offset)).collect(Collectors.toList()));
        }
        return node;
    }
}
