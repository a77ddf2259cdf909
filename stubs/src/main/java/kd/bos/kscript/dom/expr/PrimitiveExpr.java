// Stand-in for the Kingdee Cosmic platform's KScript PrimitiveExpr: a literal (number, text, true/false/null).
package kd.bos.kscript.dom.expr;

public class PrimitiveExpr extends CodeExpr {

    public Object value;

    public PrimitiveExpr(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}
