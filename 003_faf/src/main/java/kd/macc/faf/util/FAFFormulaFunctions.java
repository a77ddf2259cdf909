package kd.macc.faf.util;

import java.util.Collection;

import kd.bos.formula.FormulaEngine;

/**
 * FAF 脚本函数：ScriptEngine 注册给脚本解释器的自定义函数
 * <p>
 * ScriptBuilder 把过滤条件的每一行转换为对这些函数的调用，如 equalsTo(org, "100")。
 * 字段值来自数据行（基础资料为内码、数值为 BigDecimal 等），条件值来自过滤条件（多为文本），
 * 因此比较时统一做类型兼容：数值与数值文本按数值比较，日期与 yyyy-MM-dd 文本按日期比较，其余按文本比较。
 */
public class FAFFormulaFunctions {

    /**
     * 值为空：null 或空白文本
     */
    public boolean isEmpty(Object value) {
        Object v = FormulaEngine.scalar(value);
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    /**
     * 等于
     */
    public boolean equalsTo(Object value, Object expected) {
        return FormulaEngine.valueEquals(value, expected);
    }

    /**
     * 不等于
     */
    public boolean notEqualsTo(Object value, Object expected) {
        return !equalsTo(value, expected);
    }

    /**
     * 大于；值为空时不成立
     */
    public boolean greaterThan(Object value, Object other) {
        Integer c = compareOrNull(value, other);
        return c != null && c > 0;
    }

    /**
     * 大于等于；值为空时不成立
     */
    public boolean greaterOrEqual(Object value, Object other) {
        Integer c = compareOrNull(value, other);
        return c != null && c >= 0;
    }

    /**
     * 小于；值为空时不成立
     */
    public boolean lessThan(Object value, Object other) {
        Integer c = compareOrNull(value, other);
        return c != null && c < 0;
    }

    /**
     * 小于等于；值为空时不成立
     */
    public boolean lessOrEqual(Object value, Object other) {
        Integer c = compareOrNull(value, other);
        return c != null && c <= 0;
    }

    /**
     * 在...之中（候选值可直接给出，也可给一个集合）
     */
    public boolean inValues(Object value, Object... candidates) {
        if (candidates == null) {
            return false;
        }
        for (Object candidate : candidates) {
            if (candidate instanceof Collection) {
                for (Object item : (Collection<?>) candidate) {
                    if (equalsTo(value, item)) {
                        return true;
                    }
                }
            } else if (equalsTo(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 包含（文本）
     */
    public boolean contains(Object value, Object part) {
        return !isEmpty(value) && part != null && text(value).contains(part.toString());
    }

    /**
     * 以...开始
     */
    public boolean startsWith(Object value, Object prefix) {
        return !isEmpty(value) && prefix != null && text(value).startsWith(prefix.toString());
    }

    /**
     * 以...结束
     */
    public boolean endsWith(Object value, Object suffix) {
        return !isEmpty(value) && suffix != null && text(value).endsWith(suffix.toString());
    }

    private Integer compareOrNull(Object value, Object other) {
        if (isEmpty(value) || other == null) {
            return null;
        }
        return FormulaEngine.compareValues(value, other);
    }

    private static String text(Object value) {
        return String.valueOf(FormulaEngine.scalar(value));
    }
}
