package kd.macc.faf.formula.function;

import java.util.List;

import kd.macc.faf.formula.exception.LogicErrorException;
import kd.macc.faf.formula.node.ExpressionNode;

/**
 * power(底数, 指数)：乘方
 */
public class PowerFunctionHandler implements FunctionHandler {

    @Override
    public void validate(List<ExpressionNode> arguments) {
        if (arguments.size() != 2) {
            throw new LogicErrorException(0, 0, "power requires 2 arguments (base, exponent), got " + arguments.size());
        }
    }
}
