/*
 * Evaluates arithmetic formulas over named numeric data items for several data sets at once. The
 * constructors store each data set as a map whose keys are prefixed with 'A', and calculate
 * rewrites "[x]" to "Ax" so the formula engine can read those maps as variables. Each formula is
 * run once per set; a set whose result is not a number gets null. depend2Independent expands
 * formulas that reference other formulas into formulas that use only data items, and detects
 * cycles. The static helpers wrap formula items in brackets and encode or decode special
 * characters in item names. dataCache is the last map built, and expansion uses it to decide
 * whether a reference is a data item.
 */
package kd.macc.faf.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.util.Tuple2;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 计算公式工具
 * 公式中以 [编号] 引用数据项或其他计算公式，如 A1:[A2]+[A3]，A2=[A4]+[A5]
 * 可先将依赖其他计算公式的公式转化为只依赖数据项的公式，再对每组数据分别计算
 * <p>
 * 可设置缺省值
 * 当计算遇到未定义的数据项时，可设置IfNullFunction,提供该数据项的值
 */
public class CalculateUtils<T extends Number> {
	private static final Log logger = LogFactory.getLog(CalculateUtils.class);
	/**
	 * 配置规则识别 [any1]+...
	 */
	public static final Pattern ELEMENT_PATTERN = Pattern.compile("\\[(.*?)\\]");

	/**
	 * 所有的数据存储
	 */
	List<Map<String, T>> dataCacheLists;
	/**
	 * 当前数据
	 */
	Map<String, T> dataCache;

	/**
	 * 计算输入
	 */
	Map<String, String> numberCalcformulars;

	/**
	 * 完全准确的计算公式
	 */
	Map<String, String> legitimateCalcformulars;
	/**
	 * 数据项不存在时提供缺省值的函数
	 */
	private Function<String, T> ifNullFunction = null;

	/**
	 * 已解析过的编号，用于检测循环依赖
	 */
	private Set<String> hasParsedNumber = new HashSet<>();

	/**
	 * Set i takes element i of every array, so each array needs at least top elements. For
	 * example, {"1":[10,20]} with top 2 gives [{A1=10},{A1=20}]. An empty map leaves
	 * dataCacheLists null, and calculate then throws.
	 */
	public CalculateUtils(Map<String, T[]> map, int top) {
		if (!map.isEmpty()) {
			this.dataCacheLists = new ArrayList<>(top);
			for (int i = 0; i < top; i++) {
				Map<String, T> cacheMap = new HashMap<>((int) (map.size() / 0.75f) + 1);
				for (Map.Entry<String, T[]> entry : map.entrySet()) {
					String key = entry.getKey();
					T value = entry.getValue()[i];
					cacheMap.put('A' + key, value);
				}
				dataCache = cacheMap;
				this.dataCacheLists.add(cacheMap);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public CalculateUtils(Map<String, T>... maps) {
		if (maps.length > 0) {
			this.dataCacheLists = new ArrayList<>(maps.length);
			for (Map<String, T> map : maps) {
				Map<String, T> cacheMap = new HashMap<>((int) (map.size() / 0.75f) + 1);
				for (Map.Entry<String, T> entry : map.entrySet()) {
					String key = entry.getKey();
					T value = entry.getValue();
					cacheMap.put('A' + key, value);
				}
				dataCache = cacheMap;
				this.dataCacheLists.add(cacheMap);
			}
		}
	}

	/**
	 * 计算所有的集合
	 */
	public List<T> calculate(String calcformular) {
		return calculate(calcformular, null);
	}

	/**
	 * 带处理函数计算
	 */
	public List<T> calculate(String calcformular, Function<T, T> function) {
		if (StringUtils.isEmpty(calcformular) || kd.bos.orm.util.CollectionUtils.isEmpty(dataCacheLists)) {
			logger.error("calcformular is null or dataCacheLists is empty");
			throw new KDBizException("calcformular is null or dataCacheLists is empty");
		}
		String[] split = calcformular.split("\\s+");
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			// Whitespace is dropped and every '[' becomes 'A' and every ']' is removed, so "[1] +
			// [2]" becomes "A1+A2", which matches the prefixed keys.
			String str = s.replaceAll("\\s+", "").replaceAll("\\[", "A").replaceAll("]", "");
			sb.append(str);
		}
		List<T> returnList = new ArrayList<>(dataCacheLists.size());
		final String strCalcformular = sb.toString();
		for (Map<String, T> map : dataCacheLists) {
			T ts = null;
			try {
				// Each data set is evaluated on its own. The returned list has the same size and
				// order as dataCacheLists, and failed sets hold null.
				Object obj = FormulaEngine.runFormula(strCalcformular, map);
				if (obj instanceof Number) {
					ts = (T) obj;
					// The post-processing function is applied only to numeric results, never to
					// null.
					if (function != null)
						ts = function.apply(ts);
				} else {
					logger.error(String.format("计算公式缺少值。calcformular=%s,data=%s,return=%s", strCalcformular, JSONObject.toJSONString(map), obj == null ? "null" : obj.toString()));

				}
			} catch (RunFormulaException e2) {
				// 缺少值，计算结果为空
				logger.error(String.format("计算公式缺少值。calcformular=%s,data=%s,return=%s", strCalcformular, JSONObject.toJSONString(map), "null"));
			} catch (Exception e) {
				logger.error(String.format("公式计算异常。calcformular=%s,data=%s", strCalcformular, JSONObject.toJSONString(map)), e);
			}
			returnList.add(ts);
		}
		return returnList;
	}

	/**
	 * Formulas that fail to expand are missing from the result, having only been logged. The tuple
	 * order follows HashMap iteration, not the input order.
	 */
	public List<Tuple2<String, List<T>>> calculate(Map<String, String> map) {
		Map<String, String> cacheCalculates = depend2Independent(map);
		List<Tuple2<String, List<T>>> list = new ArrayList<>(cacheCalculates.size());
		for (Map.Entry<String, String> entry : cacheCalculates.entrySet()) {
			list.add(new Tuple2<>(entry.getKey(), calculate(entry.getValue())));
		}
		return list;
	}

	/**
	 * 计算公式转化
	 * 将引用其他计算公式的公式展开为只引用数据项的公式，被展开的部分加括号
	 * 如：A1:[A2]+[A3],A2=[A4]+[A5]，转化后 A1 为 ([A4]+[A5])+[A3]
	 * 无法解析的公式记录日志后跳过
	 */
	public Map<String, String> depend2Independent(Map<String, String> map) {
		// Keys get the 'A' prefix so they can be compared with data-item keys.
		// legitimateCalcformulars holds expanded results and also serves as a memo during
		// recursion.
		this.numberCalcformulars = this.calculateMapKeySetA(map);
		this.legitimateCalcformulars = new HashMap<>((int) (map.size() / 0.75f) + 1);
		// The visited set is cleared once per call, not per formula, so one formula whose
		// expansion failed can block formulas expanded after it that refer to it.
		this.hasParsedNumber.clear();
		for (Map.Entry<String, String> tuple2 : this.numberCalcformulars.entrySet()) {
			String number = tuple2.getKey();
			try {
				String calcformular = this.parseCalcformular(number);
				this.legitimateCalcformulars.put(number, calcformular);
			} catch (KDBizException kdBizException) {
				//如果转换不成功的计算公式,直接跳过，但是将该异常信息计入日志
				logger.error(kdBizException.getMessage());
			}
		}
		// Removes the prefix again so that the caller gets its own keys back.
		return calculateMapKeyRemoveA(this.legitimateCalcformulars);
	}

	private Map<String, String> calculateMapKeySetA(Map<String, String> map) {
		return this.mapKeyOpera(map, k -> 'A' + k);
	}

	private Map<String, String> calculateMapKeyRemoveA(Map<String, String> map) {
		return this.mapKeyOpera(map, k -> k.substring(1));
	}

	private Map<String, String> mapKeyOpera(Map<String, String> map, Function<String, String> function) {
		Map<String, String> cacheMap = new HashMap<>((int) (map.size() / 0.75f) + 1);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			String apply = function.apply(key);
			cacheMap.put(apply, value);
		}
		return cacheMap;
	}

	/**
	 * 根据key值获取计算公式
	 */
	private String parseCalcformular(String number) {
		// The number is marked before expansion; meeting it again while it is still unexpanded is
		// how a cycle is detected.
		this.hasParsedNumber.add(number);
		String calcformulars = this.numberCalcformulars.get(number);
		String numberFormula = this.legitimateCalcformulars.get(number);
		return numberFormula != null ? numberFormula : this.parseElement(calcformulars);
	}

	/**
	 * 将配置规则中没有数值的替换为计算公式
	 *
	 * @param calcformular 计算公式
	 */
	private String parseElement(String calcformular) {
		// Each "[x]" is resolved in this order: an already expanded formula, a data item in
		// dataCache, another formula (recursively), a default from ifNullFunction, and otherwise
		// an exception. Given 1="[2]+[3]" and 2="[4]+[5]", with items 3, 4 and 5 present, the
		// result is "([4]+[5])+[3]". The matcher scans the original text while replace updates
		// every copy of the token.
		Matcher m = ELEMENT_PATTERN.matcher(calcformular);
		while (m.find()) {
			boolean isNeedParentheses = true;
			String needToReplaceStr = m.group(0);
			String calcformularElement = m.group(1);
			String number = 'A' + calcformularElement.trim();
			String numberCalcformular = "";
			String numberFormula = this.legitimateCalcformulars.get(number);
			if (numberFormula != null) {
				numberCalcformular = numberFormula;
			} else if (this.dataCache != null && this.dataCache.get(number) != null) {
				numberCalcformular = '[' + number.substring(1) + ']';
				isNeedParentheses = false;
			} else if (this.numberCalcformulars.get(number) != null) {
				//解析过程中出现循环依赖,直接抛异常结束解析
				if (this.hasParsedNumber.contains(number)) {
					throw new KDBizException("unresolved number : " + number);
				}
				numberCalcformular = this.parseCalcformular(number);
				this.legitimateCalcformulars.put(number, numberCalcformular);
			} else if (this.dataCache != null && this.ifNullFunction != null) {
				//添加缺省值的支持,同时更新到前面的数据中
				T value = this.ifNullFunction.apply(number);
				this.dataCache.put(number, value);
				for (Map<String, T> dataCacheList : this.dataCacheLists) {
					if (dataCacheList != null) {
						dataCacheList.putIfAbsent(number, value);
					}
				}
				isNeedParentheses = false;
				numberCalcformular = '[' + number.substring(1) + ']';
			} else {
				//可解析公式既不是计算公式，也不是数值，故在此作异常抛出
				throw new KDBizException("the " + number + " is not defined");
			}
			// Parentheses keep precedence: "[2]*[3]" with 2="[4]+[5]" becomes "([4]+[5])*[3]".
			if (isNeedParentheses) {
				numberCalcformular = '(' + numberCalcformular + ')';
			}
			calcformular = calcformular.replace(needToReplaceStr, numberCalcformular);
		}
		return calcformular;
	}

	/**
	 * 公式规范化：按运算符、括号和空白切分公式，对每一项应用 formatFunctiion 后替换
	 *
	 * @param formula 原公式
	 * @param formatFunctiion 公式项的转化函数
	 */
	public static String format(String formula, Function<String, String> formatFunctiion) {
		StringBuilder newCaculation = new StringBuilder();
		// A leading delimiter produces an empty first piece, and the check below skips it.
		String[] split = formula.trim().split("[+\\-\\*/\\(\\)\\s]+");
		for (int i = 0; i < split.length; i++) {
			String forulaItem = split[i];
			if (!"".equals(forulaItem)) {
				String newNumber = formatFunctiion.apply(forulaItem);
				//替换第一次出现的item
				String afterReplace = formula.replaceFirst(forulaItem, newNumber);
				// For "AY0+AZ0" the first pass appends "[AY0]" and leaves "+AZ0"; the second pass
				// appends "+[AZ0]".
				int index = afterReplace.indexOf(newNumber) + newNumber.length();
				newCaculation.append(afterReplace.substring(0, index));
				// 截去已处理部分，防止已替换的内容被再次替换，如 BNLJ-BNLJ1
				formula = afterReplace.substring(index);
			}
		}
		// Appends whatever follows the last item, such as closing parentheses.
		if (formula.length() > 0) {
			newCaculation.append(formula);
		}
		return newCaculation.toString();
	}

	/**
	 * 公式规范化，将公式中的每一项用中括号包裹
	 * 如 AY0+AZ0 -> [AY0]+[AZ0]
	 */
	public static String format(String formula) {
		return CalculateUtils.format(formula, forulaItem -> '[' + forulaItem + ']');
	}

	/**
	 * 将formulaItem中的特殊字符转义为 字符+下划线 的形式
	 */
	public static String formulaItemFormat(String item) {
		return formulaItemFormat(item, false);
	}

	/**
	 * 将formulaItem中的特殊字符转义为 字符+下划线 的形式
	 * 8_表示星号，9_表示左小括号,0_表示右小括号,B_表示加号,S_表示空白字符,R_表示反斜杠
	 *
	 * @param isEscape 原始表达式是否已转义
	 */
	public static String formulaItemFormat(String item, boolean isEscape) {
		// Underscores are doubled first so that the single "_" used for '-' and the "X_" codes can
		// be told apart later. For example, "a_b-c" becomes "a__b_c". With isEscape set, the
		// minus, slash, star, parenthesis, plus and whitespace rules match only a backslash
		// followed by that character, consuming the backslash, and unescaped operators are left as
		// they are.
		String escape = "";
		String escape1 = "";
		if (isEscape) {
			escape = "\\\\(?<=\\\\)";
			escape1 = "(?=(?:3_|8_|9_|0_|B_|S_)(?!_))";
		}
		String str = item.replaceAll("_", "__")
				.replaceAll(escape + "-", "_")
				.replaceAll("!", "1_")
				.replaceAll("@", "2_")
				.replaceAll(escape + "/", "3_")
				.replaceAll("\\$", "4_")
				.replaceAll("%", "5_")
				.replaceAll("\\^", "6_")
				.replaceAll("&", "7_")
				.replaceAll(escape + "\\*", "8_")
				.replaceAll(escape + "\\(", "9_")
				.replaceAll(escape + "\\)", "0_")
				.replaceAll("=", "A_")
				.replaceAll(escape + "\\+", "B_")
				.replaceAll("\\{", "C_")
				.replaceAll("}", "D_")
				.replaceAll("\\[", "E_")
				.replaceAll("]", "F_")
				.replaceAll("\\.", "G_")
				.replaceAll(";", "H_")
				.replaceAll("\\\"", "I_")
				.replaceAll("<", "J_")
				.replaceAll(">", "K_")
				.replaceAll("\\?", "L_")
				.replaceAll(",", "M_")
				.replaceAll("'", "N_")
				.replaceAll("~", "O_")
				.replaceAll("`", "P_")
				.replaceAll(":", "Q_")
				// 转义空白字符
				.replaceAll(escape + "\\s", "S_")
				.replaceAll("\\|", "T_")
				.replaceAll("\\\\\\\\" + escape1, isEscape ? "R_" : "\\\\\\\\") //处理转义用的反斜杠
				.replaceAll("\\\\", "R_") //转义其余反斜杠
				.replaceAll("#", "U_");

		return str;
	}

	/**
	 * Must be set before depend2Independent for defaults to be used during expansion.
	 */
	public void setIfNullFunction(Function<String, T> ifNullFunction) {
		this.ifNullFunction = ifNullFunction;
	}


	//公式切割 由一个正则表达式来切割
	public static Set<String> getElementFromFormula(String formula) {
		// 按 + - * / = ( ) 切割
		String spiltRules = "\\+|-|\\*|/|=|\\(|\\)";

		// Delimiters are dropped and the pieces are kept, so "[1]+[2]*3" gives {"[1]", "[2]",
		// "3"}, brackets included.
		String[] array = formula.split(spiltRules);
		Set<String> numberSet = new HashSet<>(array.length);
		for (String number : array) {
			if (StringUtils.isNotEmpty(number)) {
				numberSet.add(number.trim());
			}
		}
		return numberSet;
	}

	/**
	 * 与CalculateUtils中formulaItemFormat方法对应，还原转义的字符
	 */
	public static String restoreFormulaItem(String item, boolean isEscape) {
		// Undoes formulaItemFormat: letter codes first, then digit codes, then a lone "_" back to
		// '-', and "__" back to "_" last. For example, "a__b_c" becomes "a_b-c". The lookarounds
		// keep doubled underscores intact until that last step.
		String escape = "";
		String escape1 = "";
		if (isEscape) {
			escape = "\\\\(?<=\\\\)";
			escape1 = "(?=(?:3_|8_|9_|0_|B_|S_)(?!_))";
		}
		// This overrides the values set just above. In a replacement string "\\\\" is one literal
		// backslash, so with isEscape the restored operators regain their escaping backslash.
		if (isEscape) {
			escape = "\\\\";
			escape1 = "";
		}
		String str = item.replaceAll("A_", "=")
				.replaceAll("B_", escape + "\\+")
				.replaceAll("C_", "\\{")
				.replaceAll("D_", "}")
				.replaceAll("E_", "\\[")
				.replaceAll("F_", "]")
				.replaceAll("G_", "\\.")
				.replaceAll("H_", ";")
				.replaceAll("I_", "\\\"")
				.replaceAll("J_", "<")
				.replaceAll("K_", ">")
				.replaceAll("L_", "\\?")
				.replaceAll("M_", ",")
				.replaceAll("N_", "'")
				.replaceAll("O_", "~")
				.replaceAll("P_", "`")
				.replaceAll("Q_", ":")
				.replaceAll("S_", escape + " ")
				.replaceAll("T_", "\\|")
				.replaceAll(isEscape ? "R_" : "\\\\\\\\", "\\\\\\\\" + escape1)
				.replaceAll("R_", "\\\\")
				.replaceAll("U_", "#")
				.replaceAll("1_", "!")
				.replaceAll("2_", "@")
				.replaceAll("3_", escape + "/")
				.replaceAll("4_", "\\$")
				.replaceAll("5_", "%")
				.replaceAll("6_", "\\^")
				.replaceAll("7_", "&")
				.replaceAll("8_", escape + "\\*")
				.replaceAll("9_", escape + "\\(")
				.replaceAll("0_", escape + "\\)")
				.replaceAll("(?<!_)_(?!_)", escape + "-")
				.replaceAll("__", "_");
		return str;
	}

}
