// Stand-in for the Kingdee Cosmic platform's KScript IfStmt: if (test) {...} else if (...) {...} else {...}; each else-if is an IfStmt of its own.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class IfStmt extends CodeStmt {

    public CodeExpr testExpr;
    public List<CodeStmt> trueStmtList = new ArrayList<>();
    /** the else-if branches, in order, each an IfStmt with its test and true statements */
    public List<CodeStmt> elseIfList = new ArrayList<>();
    public List<CodeStmt> elseStmtList;

    public IfStmt(CodeExpr testExpr, List<CodeStmt> trueStmtList) {
        this.testExpr = testExpr;
        this.trueStmtList = trueStmtList;
    }
}
