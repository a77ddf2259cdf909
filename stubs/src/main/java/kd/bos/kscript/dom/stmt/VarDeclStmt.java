// Stand-in for the Kingdee Cosmic platform's KScript VarDeclStmt: var a = 1, b.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

public class VarDeclStmt extends CodeStmt {

    public List<VarDeclItem> varDeclList = new ArrayList<>();

    public VarDeclStmt(List<VarDeclItem> varDeclList) {
        this.varDeclList = varDeclList;
    }
}
