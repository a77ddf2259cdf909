// Stand-in for the Kingdee Cosmic platform's KScript DoStmt: do {...} while (test).
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class DoStmt extends CodeStmt {

    public CodeExpr testExpr;
    public List<CodeStmt> stmtList;

    public DoStmt(List<CodeStmt> stmtList, CodeExpr testExpr) {
        this.stmtList = stmtList;
        this.testExpr = testExpr;
    }
}
