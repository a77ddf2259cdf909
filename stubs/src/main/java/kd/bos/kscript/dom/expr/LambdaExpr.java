// Stand-in for the Kingdee Cosmic platform's KScript LambdaExpr: a lambda (a, b) => expr.
package kd.bos.kscript.dom.expr;

import java.util.ArrayList;
import java.util.List;

public class LambdaExpr extends CodeExpr {

    /** the parameters, each an IdentifierExpr */
    public List<CodeExpr> paramList = new ArrayList<>();
    public CodeExpr expr;

    public LambdaExpr(List<CodeExpr> paramList, CodeExpr expr) {
        this.paramList = paramList;
        this.expr = expr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < paramList.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(paramList.get(i));
        }
        return sb.append(") => ").append(expr).toString();
    }
}
