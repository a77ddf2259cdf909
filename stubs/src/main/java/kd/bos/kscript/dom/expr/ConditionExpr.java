// Stand-in for the Kingdee Cosmic platform's KScript ConditionExpr: the conditional test ? a : b.
package kd.bos.kscript.dom.expr;

public class ConditionExpr extends CodeExpr {

    public CodeExpr testExpr;
    public CodeExpr trueExpr;
    public CodeExpr falseExpr;

    public ConditionExpr(CodeExpr testExpr, CodeExpr trueExpr, CodeExpr falseExpr) {
        this.testExpr = testExpr;
        this.trueExpr = trueExpr;
        this.falseExpr = falseExpr;
    }

    @Override
    public String toString() {
        return "(" + testExpr + " ? " + trueExpr + " : " + falseExpr + ")";
    }
}
