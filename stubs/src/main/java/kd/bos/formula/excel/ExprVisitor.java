// Stand-in for the Kingdee Cosmic platform's excel-formula visitor: called once for every node of an Expr tree.
package kd.bos.formula.excel;

public interface ExprVisitor {

    void visit(Expr expr);
}
