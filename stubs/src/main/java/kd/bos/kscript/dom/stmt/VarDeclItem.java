// Stand-in for the Kingdee Cosmic platform's KScript VarDeclItem: one declared variable name = initExpr.
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class VarDeclItem {

    public String name;
    public CodeExpr initExpr;

    public VarDeclItem(String name, CodeExpr initExpr) {
        this.name = name;
        this.initExpr = initExpr;
    }
}
