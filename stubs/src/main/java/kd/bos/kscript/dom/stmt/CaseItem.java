// Stand-in for the Kingdee Cosmic platform's KScript CaseItem: one case (or the default) of a switch with its statements.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class CaseItem {

    /** the case value; null for the default case */
    public CodeExpr expr;
    public List<CodeStmt> stmtList = new ArrayList<>();

    public CaseItem(CodeExpr expr) {
        this.expr = expr;
    }
}
