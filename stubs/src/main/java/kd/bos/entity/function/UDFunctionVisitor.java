// Stand-in for the Kingdee Cosmic platform's UDFunctionVisitor: collects the names of the functions a parsed formula calls.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;

public class UDFunctionVisitor implements ExprVisitor {

    private final Set<String> funcNames = new LinkedHashSet<>();

    @Override
    public void visit(Expr expr) {
        if (expr.getKind() == Expr.Kind.FUNCTION) {
            funcNames.add(expr.getText());
        }
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
