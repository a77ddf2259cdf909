// Stand-in for the Kingdee Cosmic platform's excel-formula Expr: one node of a parsed formula (literal, variable, operator, function call, list).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Expr {

    public enum Kind {
        LITERAL, VARIABLE, UNARY, BINARY, FUNCTION, LIST
    }

    private final Kind kind;
    /** variable name, operator or function name */
    private final String text;
    /** literal value */
    private final Object value;
    private final List<Expr> children;

    private Expr(Kind kind, String text, Object value, List<Expr> children) {
        this.kind = kind;
        this.text = text;
        this.value = value;
        this.children = children == null ? Collections.emptyList() : children;
    }

    public static Expr literal(Object value) {
        return new Expr(Kind.LITERAL, null, value, null);
    }

    public static Expr variable(String name) {
        return new Expr(Kind.VARIABLE, name, null, null);
    }

    public static Expr unary(String op, Expr operand) {
        List<Expr> c = new ArrayList<>(1);
        c.add(operand);
        return new Expr(Kind.UNARY, op, null, c);
    }

    public static Expr binary(String op, Expr left, Expr right) {
        List<Expr> c = new ArrayList<>(2);
        c.add(left);
        c.add(right);
        return new Expr(Kind.BINARY, op, null, c);
    }

    public static Expr function(String name, List<Expr> args) {
        return new Expr(Kind.FUNCTION, name, null, new ArrayList<>(args));
    }

    public static Expr list(List<Expr> items) {
        return new Expr(Kind.LIST, null, null, new ArrayList<>(items));
    }

    public Kind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public Object getValue() {
        return value;
    }

    public List<Expr> getChildren() {
        return children;
    }

    /** Visits this node, then its children depth first. */
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        for (Expr child : children) {
            child.accept(visitor);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case LITERAL:
                if (value instanceof String) {
                    return '"' + ((String) value).replace("\"", "\"\"") + '"';
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                return String.valueOf(value);
            case VARIABLE:
                return text;
            case UNARY:
                return text.equalsIgnoreCase("not") ? "NOT " + children.get(0) : text + children.get(0);
            case BINARY:
                return "(" + children.get(0) + " " + text + " " + children.get(1) + ")";
            case FUNCTION:
                return text + "(" + join() + ")";
            default:
                return "(" + join() + ")";
        }
    }

    private String join() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(children.get(i));
        }
        return sb.toString();
    }
}
