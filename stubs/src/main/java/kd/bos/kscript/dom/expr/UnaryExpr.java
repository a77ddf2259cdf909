// Stand-in for the Kingdee Cosmic platform's KScript UnaryExpr: a prefix or postfix operator (!, -, +, ++, --).
package kd.bos.kscript.dom.expr;

public class UnaryExpr extends CodeExpr {

    public String operator;
    public CodeExpr expr;
    public boolean postfix;

    public UnaryExpr(String operator, CodeExpr expr, boolean postfix) {
        this.operator = operator;
        this.expr = expr;
        this.postfix = postfix;
    }

    @Override
    public String toString() {
        return postfix ? expr + operator : operator + expr;
    }
}
