// Stand-in for the Kingdee Cosmic platform's BOSUDFunction: a user-defined function callable from excel formulas.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {

    /** The name formulas call it by (case-insensitive). */
    String getName();

    /** An instance bound to the given expression context. */
    BOSUDFunction getInstance(ExpressionContext context);

    Object call(Object... params);
}
