// Stand-in for the Kingdee Cosmic platform's KScript ExprListStmt: comma-separated expressions used as one statement (e.g. a for-loop step).
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ExprListStmt extends CodeStmt {

    public List<CodeExpr> exprList = new ArrayList<>();

    public ExprListStmt(List<CodeExpr> exprList) {
        this.exprList = exprList;
    }
}
