package kd.macc.faf.formula.visitor;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.macc.faf.formula.FunctionRegistry;
import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.FunctionNode;

/**
 * 化简 offset：嵌套的 offset(offset(x, a), b) 合成 offset(x, a + b)，偏移为 0 的 offset(x, 0) 即 x
 */
public class SimplifyOffsetVisitor implements ExpressionVisitor {

    @Override
    public ExpressionNode visitFunction(FunctionNode node) {
        FunctionNode rebuilt = (FunctionNode) ExpressionVisitor.super.visitFunction(node);
        BigDecimal offset = offsetOf(rebuilt);
        if (offset == null) {
            return rebuilt;
        }
        ExpressionNode target = rebuilt.getArguments().get(0);
        BigDecimal innerOffset = offsetOf(target);
        if (innerOffset != null) {
            offset = offset.add(innerOffset);
            target = ((FunctionNode) target).getArguments().get(0);
        }
        if (offset.signum() == 0) {
            return target;
        }
        return new FunctionNode(FunctionRegistry.FUNCTION_OFFSET, Arrays.asList(target, new ConstantNode(offset)));
    }

    /**
     * @return offset(x, 常量) 的偏移量；不是这种形式时为 null
     */
    static BigDecimal offsetOf(ExpressionNode node) {
        if (node instanceof FunctionNode && FunctionRegistry.FUNCTION_OFFSET.equals(((FunctionNode) node).getFunctionName())) {
            FunctionNode function = (FunctionNode) node;
            if (function.getArguments().size() == 2 && function.getArguments().get(1) instanceof ConstantNode) {
                return ((ConstantNode) function.getArguments().get(1)).getValue();
            }
        }
        return null;
    }
}
