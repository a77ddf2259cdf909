/*
 * Checks and evaluates arithmetic formulas that can use named variables and an offset function,
 * and splits a formula into lexer tokens. calculate and tryCalculate both reject blank input and
 * then go through cal, which asks FormulaEngine for a value and turns it into a BigDecimal.
 * tryCalculate only validates. It binds every variable and every offset sub-expression to one,
 * checks offset arguments, and evaluates the rewritten formula, so syntax and semantic errors
 * surface while value-dependent arithmetic errors are ignored.
 */
package kd.macc.faf.fas.formula;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.formula.FormulaEngine;
import kd.macc.faf.formula.StringFunctionHelper;
import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.FunctionNode;

/**
 * 计算公式帮助类
 *
 */
public class FormulaCalculatorHelper {

    /**
     * offset函数偏移量范围
     */
    public static final int OFFSET_MIN = -24;
    /**
     * Inclusive upper bound on the offset argument; together with OFFSET_MIN it is enforced only
     * by checkOffSetFunction.
     */
    public static final int OFFSET_MXN = 24;

    /**
     * Any result that compares equal to zero is returned as the fixed value 0.0 with scale one,
     * whatever its scale or sign. For example, a result of 0E-8 comes back as 0.0.
     */
    public static BigDecimal calculate(final String expr, final Map<String, BigDecimal> params) throws Error, ArithmeticException, ParseException {
        if (StringUtils.isBlank(expr)) {
            throw new ParseException(ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0", "macc-faf-business", new Object[0]));
        }
        BigDecimal cal = cal(expr, params);
        if (cal != null && cal.compareTo(BigDecimal.ZERO) == 0) {
            return new BigDecimal("0.0");
        }
        return cal;
    }

    /**
     * 尝试计算公式，语法和语义错误抛出异常，和数据值相关的算术错误不算错误
     *
     * @param expr 公式
     * @throws Error          语法错误
     * @throws ParseException 解析错误
     */
    public static void tryCalculate(final String expr) throws Error, ParseException {

        if (StringUtils.isBlank(expr)) {
            throw new ParseException(ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0", "macc-faf-business", new Object[0]));
        }

        // Dummy bindings: each variable, and later each offset sub-expression, is set to
        // BigDecimal.ONE. putIfAbsent keeps the first binding when a name repeats.
        final Map<String, BigDecimal> tryCalParams = new HashMap<>();

        final ExpressionNode expressionNode = FormulaEngine.parseExpressionOriginalNode(expr);

        // 表达式语义检查
        final List<String> variableNodes = FormulaEngine.parseVariableNodes(expressionNode);
        variableNodes.forEach(variableName ->
                tryCalParams.putIfAbsent(variableName, BigDecimal.ONE));

        // Stays the original text unless offset calls exist; in that case it becomes the rewritten
        // formula whose offset parts are referenced as variables.
        String offsetCalExp = expr;
        final Set<FunctionNode> offSetFunction = FormulaEngine.getOffSetFunction(expressionNode);
        // 解析含有偏移函数公式
        if (!offSetFunction.isEmpty()) {
            // 语义检查
            checkOffSetFunction(offSetFunction);

            // 求解原公式表达式，获取新的计算公式
            offsetCalExp = StringFunctionHelper.getOffsetCalExp(expr);

            // 将所有的偏移公式作为变量
            final Set<String> allOffsetCalExps = StringFunctionHelper.getAllOffsetCalExps(expr);
            // Offset sub-expressions are bound like variables so that the rewritten formula in
            // offsetCalExp can be evaluated without real period data.
            allOffsetCalExps.forEach(offsetExp ->
                    tryCalParams.putIfAbsent(offsetExp, BigDecimal.ONE));
        }

        // With every input equal to one, a formula such as a/(b-c) divides by zero. cal reports
        // that as ArithmeticException, which is swallowed here, while Error and ParseException
        // still propagate.
        try {
            cal(offsetCalExp, tryCalParams);
        } catch (ArithmeticException e) {
            // 尝试计算，只关心语法和语义错误，其它错误与参数值相关，不算错误（如除0错误）
        }
    }

    /**
     * 解析公式为 Token 列表
     *
     * @param expr 公式
     * @return Token 列表
     * @throws ParseException 解析错误
     * @throws Error          语法错误
     */
    public static List<Token> resolveFormulaAsTokenList(final String expr) throws ParseException, Error {
        if (StringUtils.isBlank(expr)) {
            throw new ParseException(ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0", "macc-faf-business", new Object[0]));
        }
        final FormulaCalculatorTokenManager formulaCalculatorTokenManager = new FormulaCalculatorTokenManager(new SimpleCharStream(new StringReader(expr), 1, 1));
        final List<Token> tokens = new ArrayList<>(8);
        Token token;
        // The returned list holds every token up to, but not including, the end-of-input token.
        while ((token = formulaCalculatorTokenManager.getNextToken()).kind != 0) {// 0 为 EOF
            tokens.add(token);
        }
        return tokens;
    }

    /**
     * A Double result goes through BigDecimal.valueOf, which uses its shortest decimal string, so
     * 0.1 stays 0.1. NaN or infinity, as from 1.0/0, becomes ArithmeticException. Any other result
     * type is parsed from its toString.
     */
    private static BigDecimal cal(final String expr, final Map<String, BigDecimal> params) throws Error, ArithmeticException, ParseException {
        final Object val = FormulaEngine.evaluateExpression(expr, params);
        if (val instanceof Double) {
            final Double dVal = (Double) val;
            if (dVal.isNaN() || dVal.isInfinite()) {
                throw new ArithmeticException();
            }
            return BigDecimal.valueOf((Double) val);
        }
        return new BigDecimal(val.toString());
    }

    /**
     * 表达式是否集成
     *
     * @param formulaCalculator 计算器
     * @return 集成
     * @throws Error          异常
     * @throws ParseException 解析异常
     */
    @SuppressWarnings("unused")
    private static boolean isFormulaCalIntegrated(final FormulaCalculator formulaCalculator) throws Error, ParseException {
        final char[] buffer = formulaCalculator.token_source.input_stream.buffer;
        int ix = 0;
        for (final char c : buffer) {
            if (c != 0) {
                ix++;
            }
        }
        return formulaCalculator.getJj_gen() == resolveFormulaAsTokenList(new String(buffer, 0, ix)).size();
    }

    /**
     * 检查 offset 函数参数偏移量范围
     *
     * @param offSetFunction offSetFunction
     * @throws ParseException 解析错误
     */
    private static void checkOffSetFunction(final Set<FunctionNode> offSetFunction) throws ParseException {
        // Each offset call needs exactly two arguments, and the second must be a literal constant
        // within [OFFSET_MIN, OFFSET_MXN].
        for (FunctionNode functionNode : offSetFunction) {
            final List<ExpressionNode> arguments = functionNode.getArguments();
            if (arguments.size() != 2) {// 必有两个参数：指标id和偏移量
                throw new ParseException(ResManager.loadKDString("offset函数参数格式不对", "FormulaCalculatorHelper_1", "macc-faf-business", new Object[0]));
            }
            final ExpressionNode valueNode = arguments.get(1);
            if (valueNode instanceof ConstantNode) {
                // toBigInteger truncates toward zero, so 24.9 is checked as 24 and passes, while
                // -25 fails.
                final int period = ((ConstantNode) valueNode).getValue().toBigInteger().intValue();
                if (period < OFFSET_MIN || period > OFFSET_MXN) {
                    throw new ParseException(ResManager.loadKDString("offset函数偏移量范围需要在【-24,24】之间", "FormulaCalculatorHelper_2", "macc-faf-business", new Object[0]));
                }
            } else {
                throw new ParseException(ResManager.loadKDString("offset函数参数格式不对", "FormulaCalculatorHelper_1", "macc-faf-business", new Object[0]));
            }
        }
    }
}
