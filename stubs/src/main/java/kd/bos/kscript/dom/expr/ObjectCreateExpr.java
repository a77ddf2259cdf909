// Stand-in for the Kingdee Cosmic platform's KScript ObjectCreateExpr: new Type(args) { items } (className null: an array literal [items]).
package kd.bos.kscript.dom.expr;

import java.util.ArrayList;
import java.util.List;

public class ObjectCreateExpr extends CodeExpr {

    public String className;
    public List<CodeExpr> paramList = new ArrayList<>();
    public List<CodeExpr> initExprList = new ArrayList<>();

    public ObjectCreateExpr(String className, List<CodeExpr> paramList, List<CodeExpr> initExprList) {
        this.className = className;
        this.paramList = paramList;
        this.initExprList = initExprList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (className == null) {
            sb.append('[');
            join(sb, initExprList);
            return sb.append(']').toString();
        }
        sb.append("new ").append(className).append('(');
        join(sb, paramList);
        sb.append(')');
        if (!initExprList.isEmpty()) {
            sb.append(" {");
            join(sb, initExprList);
            sb.append('}');
        }
        return sb.toString();
    }

    private static void join(StringBuilder sb, List<CodeExpr> list) {
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(list.get(i));
        }
    }
}
