package kd.macc.faf.formula.node;

import java.util.Arrays;
import java.util.List;

import kd.macc.faf.formula.visitor.ExpressionVisitor;

/**
 * 二元运算：+ - * /
 */
public class OperatorNode extends ExpressionNode {

    private final String operator;
    private ExpressionNode left;
    private ExpressionNode right;

    public OperatorNode(String operator, ExpressionNode left, ExpressionNode right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public ExpressionNode getLeft() {
        return left;
    }

    public void setLeft(ExpressionNode left) {
        this.left = left;
    }

    public ExpressionNode getRight() {
        return right;
    }

    public void setRight(ExpressionNode right) {
        this.right = right;
    }

    @Override
    public ExpressionNode accept(ExpressionVisitor visitor) {
        return visitor.visitOperator(this);
    }

    @Override
    protected List<ExpressionNode> children() {
        return Arrays.asList(left, right);
    }

    private static int precedence(String operator) {
        return "+".equals(operator) || "-".equals(operator) ? 1 : 2;
    }

    /**
     * 子式按树的结构加括号：左边优先级更低、右边优先级不高于本运算、或负常量时加括号
     */
    @Override
    public String toString() {
        return operand(left, false) + " " + operator + " " + operand(right, true);
    }

    private String operand(ExpressionNode node, boolean isRight) {
        boolean wrap = false;
        if (node instanceof OperatorNode) {
            int childPrecedence = precedence(((OperatorNode) node).operator);
            int precedence = precedence(operator);
            wrap = isRight ? childPrecedence <= precedence : childPrecedence < precedence;
        } else if (node instanceof ConstantNode) {
            wrap = ((ConstantNode) node).getValue().signum() < 0;
        }
        return wrap ? "(" + node + ")" : String.valueOf(node);
    }
}
