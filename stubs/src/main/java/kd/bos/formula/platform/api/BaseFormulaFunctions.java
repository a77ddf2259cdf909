// Stand-in for the Kingdee Cosmic platform's BaseFormulaFunctions: the common functions scripts can call (IF, ISNULL, ROUND, ...).
package kd.bos.formula.platform.api;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.formula.FormulaEngine;

public class BaseFormulaFunctions {

    /** cond ? a : b */
    public Object IF(Object condition, Object whenTrue, Object whenFalse) {
        return FormulaEngine.isTrue(condition) ? whenTrue : whenFalse;
    }

    /** the value, or the default when the value is null or blank text */
    public Object ISNULL(Object value, Object defaultValue) {
        Object v = FormulaEngine.scalar(value);
        return v == null || (v instanceof String && ((String) v).trim().isEmpty()) ? defaultValue : value;
    }

    public BigDecimal ABS(Object value) {
        BigDecimal v = FormulaEngine.toDecimal(value);
        return v == null ? null : v.abs();
    }

    /** half-up rounding to the given number of decimals */
    public BigDecimal ROUND(Object value, int scale) {
        BigDecimal v = FormulaEngine.toDecimal(value);
        return v == null ? null : v.setScale(scale, RoundingMode.HALF_UP);
    }

    /** base to the power exponent: whole exponents exactly (negative ones to 34 digits), others through double */
    public BigDecimal POWER(Object base, Object exponent) {
        BigDecimal b = FormulaEngine.toDecimal(base);
        BigDecimal e = FormulaEngine.toDecimal(exponent);
        if (b == null || e == null) {
            return null;
        }
        if (e.signum() == 0 || e.stripTrailingZeros().scale() <= 0) {
            return b.pow(e.intValueExact(), MathContext.DECIMAL128);
        }
        double d = Math.pow(b.doubleValue(), e.doubleValue());
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new ArithmeticException("power(" + b + ", " + e + ") is not a number");
        }
        return BigDecimal.valueOf(d);
    }

    public Object MAX(Object... values) {
        return pick(values, true);
    }

    public Object MIN(Object... values) {
        return pick(values, false);
    }

    private static Object pick(Object[] values, boolean max) {
        Object best = null;
        for (Object v : values) {
            if (v != null && (best == null || (FormulaEngine.compareValues(v, best) > 0) == max)) {
                best = v;
            }
        }
        return best;
    }
}
