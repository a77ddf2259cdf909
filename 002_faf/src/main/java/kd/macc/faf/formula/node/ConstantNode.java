package kd.macc.faf.formula.node;

import java.math.BigDecimal;

import kd.macc.faf.formula.visitor.ExpressionVisitor;

/**
 * 数字常量
 */
public class ConstantNode extends ExpressionNode {

    private final BigDecimal value;

    public ConstantNode(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public ExpressionNode accept(ExpressionVisitor visitor) {
        return visitor.visitConstant(this);
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
