package kd.macc.faf.formula.node;

import java.util.List;
import java.util.stream.Collectors;

import kd.macc.faf.formula.visitor.ExpressionVisitor;

/**
 * 函数调用，如 power(A, 2)、offset(A, -1)
 */
public class FunctionNode extends ExpressionNode {

    private final String functionName;
    private List<ExpressionNode> arguments;

    public FunctionNode(String functionName, List<ExpressionNode> arguments) {
        this.functionName = functionName;
        this.arguments = arguments;
    }

    public String getFunctionName() {
        return functionName;
    }

    public List<ExpressionNode> getArguments() {
        return arguments;
    }

    public void setArguments(List<ExpressionNode> arguments) {
        this.arguments = arguments;
    }

    @Override
    public ExpressionNode accept(ExpressionVisitor visitor) {
        return visitor.visitFunction(this);
    }

    @Override
    protected List<ExpressionNode> children() {
        return arguments;
    }

    @Override
    public String toString() {
        return functionName + "(" + arguments.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
    }
}
