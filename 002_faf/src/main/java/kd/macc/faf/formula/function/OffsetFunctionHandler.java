package kd.macc.faf.formula.function;

import java.util.List;

import kd.macc.faf.formula.exception.LogicErrorException;
import kd.macc.faf.formula.node.ExpressionNode;

/**
 * offset(指标, 期间偏移量)：指标在偏移若干期间后的值
 */
public class OffsetFunctionHandler implements FunctionHandler {

    @Override
    public void validate(List<ExpressionNode> arguments) {
        if (arguments.size() != 2) {
            throw new LogicErrorException(0, 0, "offset requires 2 arguments (index, period offset), got " + arguments.size());
        }
    }
}
