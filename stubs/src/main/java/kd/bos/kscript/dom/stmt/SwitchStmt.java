// Stand-in for the Kingdee Cosmic platform's KScript SwitchStmt: switch (test) { case v: ... default: ... }.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class SwitchStmt extends CodeStmt {

    public CodeExpr testExpr;
    public List<CaseItem> caseItemList = new ArrayList<>();
    public CaseItem defaultCaseItem;

    public SwitchStmt(CodeExpr testExpr) {
        this.testExpr = testExpr;
    }
}
