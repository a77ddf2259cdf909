// Stand-in for the Kingdee Cosmic platform's KScript CodeExpr: the base of every expression node of a parsed script.
package kd.bos.kscript.dom.expr;

public abstract class CodeExpr {

    /** The expression written back as script text (for a variable: its dotted name). */
    @Override
    public abstract String toString();
}
