// Stand-in for the Kingdee Cosmic platform's KScript ReturnStmt: return [expr].
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ReturnStmt extends CodeStmt {

    public CodeExpr expr;

    public ReturnStmt(CodeExpr expr) {
        this.expr = expr;
    }
}
