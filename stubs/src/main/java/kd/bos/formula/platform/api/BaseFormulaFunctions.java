// Stand-in for the Kingdee Cosmic platform's BaseFormulaFunctions: the common functions scripts can call (IF, ISNULL, ROUND, ...).
package kd.bos.formula.platform.api;

import java.math.BigDecimal;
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
