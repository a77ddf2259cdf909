/*
 * Evaluates conditional calculations in two steps: the condition's script runs in the per-thread
 * script interpreter to pick a row index, then that row's calculation expression is computed by
 * the Excel-style formula engine with registered user functions. The two entry points differ in
 * where field values come from, a ready map or a RowX read through its RowMeta. Only the RowX path
 * turns fields into BigDecimal, and only when the chosen expression has arithmetic.
 */
package kd.macc.faf.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: 条件表达式执行类
 **/
public class ConditionExecutor {
    private static final Log logger = LogFactory.getLog(ConditionExecutor.class);
    /**
     * Function library, loaded on first use by getFunctionManage and then reused for every later
     * evaluation.
     */
    private static FunctionManage fm;
    /**
     * One expression context shared by every function instance that getExpressionValue creates.
     */
    private static ExpressionContext expContext = new BOSExpressionContext(null);
    /**
     * Character class matching any single +, -, * or /, used to tell whether a calculation
     * expression contains arithmetic.
     */
    private final static String REGEX = "[+\\-*/]";
    /**
     * 策略 - 条件表达式计算
     * @param ctx
     * @param condition
     */
    public static Object exeMeasureCondition(Map<String, Object> ctx, CalculateCondition condition) {
        Object result;
        
        // Both overloads parse before converting the condition, then read the script and the
        // expressions from the same condition object.
        condition.parseProperty(); //解析条件表达式及条件结果字段
        condition.tranCondition(); //转换条件表达式

        String conditionScript = condition.getConditionScript();
        result = ScriptEngine.getEngine().runScript(conditionScript, ctx);
        // Only an Integer result counts as a match; any other result, null included, becomes -1
        // and the call returns null.
        int matchRow = ScriptEngine.getEngine().getIntValue(result, -1);
        if (matchRow == -1) {
            return null;
        }
        String express = condition.getCalculateExpress(matchRow);
        result = getExpressionValue(express, ctx, getFunctionManage());
        return result;
    }
    /**
     * 策略 - 条件表达式计算，含四则运算时字段值按BigDecimal计算
     * @param rowX
     * @param condition
     * @param rowMeta
     */
    public static Object exeMeasureCondition(RowX rowX, CalculateCondition condition, RowMeta rowMeta) {
        Object result;

        Set<String> fieldSet = condition.parseProperty();

        Map<String, Object> ctx = new HashMap<>(fieldSet.size());
        for (String field : fieldSet) {
            ctx.put(field, rowX.get(rowMeta.getFieldIndex(field)));
        }

        condition.tranCondition();

        String conditionScript = condition.getConditionScript();
        // The condition script sees the raw row values; the BigDecimal conversion below happens
        // only after a row has matched.
        result = ScriptEngine.getEngine().runScript(conditionScript, ctx);
        int matchRow = ScriptEngine.getEngine().getIntValue(result, -1);
        if(matchRow == -1){
            //未匹配
            return null;
        }

        String express = condition.getCalculateExpress(matchRow);
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(express);
        // Example: expression a*b with a = 2 and b null puts BigDecimal 2 and BigDecimal 0 in the
        // context before evaluation; an expression with no operator keeps the raw values.
        if (matcher.find()) {
            // 将字段值转换为BigDecimal
            for (String field : fieldSet) {
                if (express.contains(field)) {
                    // A value whose text is not a valid number ends the whole call with zero
                    // rather than evaluating the expression.
                    try {
                        ctx.put(field, new BigDecimal(rowX.get(rowMeta.getFieldIndex(field)) == null? "0":rowX.get(rowMeta.getFieldIndex(field)).toString()));
                    } catch (NumberFormatException e) {
                        // 处理异常，打印错误信息
                        logger.info("macc-faf conditionExecutor: NumberFormatException" + e.getMessage());
                        // 将结果置为零
                        return BigDecimal.ZERO;
                    }
                }
            }
        }
        result = getExpressionValue(express, ctx, getFunctionManage());
        return result;
    }

    /**
     * 执行解析公式
     * @param expression
     * @param variableMap
     * @param funcLib
     */
    public static Object getExpressionValue(String expression, Map<String, Object> variableMap, FunctionManage funcLib) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        Expr expr = FormulaEngine.parseFormula(expression);
        UDFunctionVisitor funVisitor = new UDFunctionVisitor();
        expr.accept(funVisitor);

        Set<String> funcs = new HashSet<>();
        // 收集公式中用到的函数名
        funcs.addAll(funVisitor.getFuncNames());

        List<BOSUDFunction> instances = new ArrayList<>();
        Iterator<String> functionIterator = funcs.iterator();
        while (functionIterator.hasNext()) {
            String funcName = functionIterator.next();
            // Function names not registered in the library are skipped here, so only registered
            // functions get an instance passed to the engine.
            if (!funcLib.getFuncMap().containsKey(funcName)) {
                continue;
            }
            BOSUDFunction instance = ((BOSUDFunction) funcLib.getFuncMap().get(funcName)).getInstance(expContext);
            instances.add(instance);
        }

        BOSUDFunction[] functions = instances.toArray(new BOSUDFunction[instances.size()]);

        return FormulaEngine.execExcelFormula(expr, variableMap, functions);
    }

    public static FunctionManage getFunctionManage() {
        if (fm == null) {
            fm = FunctionManage.get();
        }
        return fm;
    }
}
