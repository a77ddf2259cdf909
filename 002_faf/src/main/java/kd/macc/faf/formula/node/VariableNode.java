package kd.macc.faf.formula.node;

import kd.macc.faf.formula.visitor.ExpressionVisitor;

/**
 * 变量：指标编码
 */
public class VariableNode extends ExpressionNode {

    private final String name;

    public VariableNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public ExpressionNode accept(ExpressionVisitor visitor) {
        return visitor.visitVariable(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
