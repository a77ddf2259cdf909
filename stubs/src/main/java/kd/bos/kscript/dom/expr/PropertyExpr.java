// Stand-in for the Kingdee Cosmic platform's KScript PropertyExpr: a property read owner.name (a dotted variable such as org.number).
package kd.bos.kscript.dom.expr;

public class PropertyExpr extends CodeExpr {

    public CodeExpr owner;
    public String propertyName;

    public PropertyExpr(CodeExpr owner, String propertyName) {
        this.owner = owner;
        this.propertyName = propertyName;
    }

    @Override
    public String toString() {
        return owner + "." + propertyName;
    }
}
