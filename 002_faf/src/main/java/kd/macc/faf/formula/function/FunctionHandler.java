package kd.macc.faf.formula.function;

import java.util.List;

import kd.macc.faf.formula.node.ExpressionNode;

/**
 * 公式函数：解析时检查函数的参数
 */
public interface FunctionHandler {

    /**
     * @param arguments 解析出的参数
     * @throws kd.macc.faf.formula.exception.LogicErrorException 参数不符合函数要求
     */
    void validate(List<ExpressionNode> arguments);
}
