// Stand-in for the Kingdee Cosmic platform's ExpressionContext: what a user-defined formula function can read while it runs.
package kd.bos.entity.formula;

public interface ExpressionContext {

    /** The value of a (dotted) field of the current data entity, or null when there is none. */
    Object getValue(String fieldName);
}
