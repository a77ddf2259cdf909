/*
 * Validates aggregate-indicator formulas and turns them into readable text.
 * translateFormulaExpression checks the syntax, extracts the variable tokens and looks up their
 * numbers in pa_fasindex for the given system. It then replaces each token in the formatted
 * expression with the indicator name, rejecting unknown tokens and formulas made only of
 * constants. formatFormulaExpression and getVariateNumberInFormula reuse the same FormulaEngine
 * for formatting and token extraction.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.fas.exception.FAFFormulaTranslationException;
import kd.macc.faf.fas.formula.FormulaCalculatorHelper;
import kd.macc.faf.fas.formula.ParseException;
import kd.macc.faf.formula.FormulaEngine;
import kd.macc.faf.formula.node.ExpressionNode;

/**
 * 描述:聚合指标公式辅助类
 * 公式名称translateFormulaExpression 只可用于指标
 */

public class FAFFormulaCalculationDataHelper {

	
	/**
	 *描述: 把聚合指标公式的的number公式转换成公式的name
	 */
	public static String translateFormulaExpression(String expression, Long systemId) throws FAFFormulaTranslationException{
		// 为空则返回空串
		if(StringUtils.isBlank(expression)) {
			return "";
		}
		// 公式的语法校验，错误则抛出提示
		try {
			// The calculation is run only to detect syntax problems. Both Error and ParseException
			// are reported, using the cause's message when there is one.
			FormulaCalculatorHelper.tryCalculate(expression);
		} catch (Error | ParseException exception) {
			throw new FAFFormulaTranslationException(String.format(ResManager.loadKDString("语法错误：%1$s%2$s。", "FAFFormulaCalculationDataHelper_0", "macc-faf-business", new Object[0]),
					"",exception.getCause()!=null? exception.getCause().getMessage():exception.getMessage()));
		}

		ExpressionNode originalNode = FormulaEngine.parseExpressionOriginalNode(expression);
		// 1.1. 获取公式表达式中所有参数节点
		List<String> tokenSet = FormulaEngine.parseVariableNodes(originalNode);
		Map<String, String> mapKeyName = new LinkedHashMap<>();
		// 1.2.查询出所有公式中的指标编码
		QFilter qFilter = new QFilter("system", "=", systemId)
				.and("number", "in", tokenSet);
		// A single query fetches every token with an in filter, scoped to the system.
		// try-with-resources closes the DataSet.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf_index_formula", "pa_fasindex", "number,name",
				qFilter.toArray(), null)) {
			for (Row row : dataSet) {
				mapKeyName.put(row.getString("number"), row.getString("name"));
			}
		}
		// 1.3 校验参数是否合法，并收集没找到指标编号的参数节点
		boolean existIndexNumber = false;
		List<String> nonIndexNumberList = new ArrayList<>();
		// Replacement works on the formatted text, so the spacing around tokens follows the
		// formatter's output.
		expression = formatFormulaExpression(expression);
		String expressionDesc = expression;
		for (String token : tokenSet) {
			String name = mapKeyName.get(token);
			if(StringUtils.isNotBlank(name)) {
				// The lookarounds keep a token from matching inside a longer one. In "A010 + A01",
				// the token A01 matches only the second operand, because "0" is not allowed right
				// after it.
				String regex = "(?<=\\s|^)" + token + "(?=\\s|$|[+\\-*/])";
				 expressionDesc = expressionDesc.replaceAll(regex, name);
				existIndexNumber = true;
				continue;
			}
			// A token with no indicator, or with a blank name, is collected and reported all
			// together in one message.
			nonIndexNumberList.add(token);
		}
		if(!CollectionUtils.isEmpty(nonIndexNumberList)) {
			throw new FAFFormulaTranslationException(String.format(ResManager.loadKDString("语法错误：%1$s存在不合法参数 （%2$s）。", "FAFFormulaCalculationDataHelper_1", "macc-faf-business", new Object[0]),
					"",String.join("，", nonIndexNumberList)));
		}
		// This can only be reached when the formula has no tokens at all, such as "1+2", since any
		// unresolved token has already thrown.
		if(!existIndexNumber) {
			throw new FAFFormulaTranslationException(String.format(ResManager.loadKDString("语法错误：%s不支持纯常量公式计算。", "FAFFormulaCalculationDataHelper_2", "macc-faf-business", new Object[0]),
					""));
		}
		return expressionDesc;
	}

	/**
	 * @Description 格式化公式
	 */
	public  static String formatFormulaExpression(String formulaExpression) {
		if (StringUtils.isBlank(formulaExpression)) {
			return "";
		}
		String formatFormulaExpression;
		try {
			formatFormulaExpression = FormulaEngine.formatExpression(formulaExpression);
		} catch (Error e) {
			throw new FAFFormulaTranslationException(String.format(ResManager.loadKDString("公式解析异常，格式化失败 ：%s。", "FAFFormulaCalculationDataHelper_3", "macc-faf-business", new Object[0]),
					e.getCause()!=null ? e.getCause().getMessage() : e.getMessage()));
		}
		// A formatted result of 500 characters or more is dropped. For example, if formatting
		// yields 520 characters, the caller gets its original input back.
		return formatFormulaExpression.length() >= 500 ? formulaExpression : formatFormulaExpression;
	}

	public static List<String> getVariateNumberInFormula(String formulaExpression){
		// A blank formula returns a new empty list, not null.
		if (StringUtils.isBlank(formulaExpression)) {
			return new ArrayList<>();
		}
		ExpressionNode originalNode = FormulaEngine.parseExpressionOriginalNode(formulaExpression);
		// 1.1. 获取公式表达式中所有指标编码
		return FormulaEngine.parseVariableNodes(originalNode);
	}

}
