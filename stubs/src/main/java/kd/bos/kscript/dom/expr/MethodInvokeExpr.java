// Stand-in for the Kingdee Cosmic platform's KScript MethodInvokeExpr: a call name(args) (owner null: a function) or owner.name(args).
package kd.bos.kscript.dom.expr;

import java.util.ArrayList;
import java.util.List;

public class MethodInvokeExpr extends CodeExpr {

    public CodeExpr owner;
    public String methodName;
    public List<CodeExpr> paramList = new ArrayList<>();

    public MethodInvokeExpr(CodeExpr owner, String methodName, List<CodeExpr> paramList) {
        this.owner = owner;
        this.methodName = methodName;
        this.paramList = paramList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (owner != null) {
            sb.append(owner).append('.');
        }
        sb.append(methodName).append('(');
        for (int i = 0; i < paramList.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(paramList.get(i));
        }
        return sb.append(')').toString();
    }
}
