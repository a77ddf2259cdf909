// Stand-in for the Kingdee Cosmic platform's KScript IdentifierExpr: a variable name.
package kd.bos.kscript.dom.expr;

public class IdentifierExpr extends CodeExpr {

    public String value;

    public IdentifierExpr(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
