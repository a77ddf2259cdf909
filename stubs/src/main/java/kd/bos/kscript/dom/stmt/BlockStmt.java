// Stand-in for the Kingdee Cosmic platform's KScript BlockStmt: a { ... } block.
package kd.bos.kscript.dom.stmt;

import java.util.ArrayList;
import java.util.List;

public class BlockStmt extends CodeStmt {

    public List<CodeStmt> stmtList = new ArrayList<>();

    public BlockStmt(List<CodeStmt> stmtList) {
        this.stmtList = stmtList;
    }
}
