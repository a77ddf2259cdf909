// Stand-in for the Kingdee Cosmic platform's FormulaEngine: parses and evaluates excel/SQL-style expressions on a map of variables.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.platform.engine.RunFormulaException;

/**
 * The one small expression evaluator of the stand-in.
 * <p>
 * Syntax: numbers, 'text' or "text", true/false/null, variables (dotted names such as {@code org.number}),
 * {@code + - * / % ^ &} (text join), {@code = == != <> < <= > >=}, {@code and or not && || !},
 * {@code x like 'a%'}, {@code x [not] in (a, b)}, {@code x is [not] null}, and function calls
 * (IF, AND, OR, NOT, ISNULL, ABS, ROUND, MAX, MIN, SUM, LEN, LEFT, RIGHT, MID, UPPER, LOWER, TRIM, CONCAT,
 * plus user-defined functions given to the call). Keywords and function names are case-insensitive.
 * The value helpers ({@link #arith}, {@link #valueEquals}, {@link #compareValues}, {@link #isTrue}) are shared
 * with the KScript interpreter.
 */
public class FormulaEngine {

    private static final MathContext DIVIDE_CONTEXT = MathContext.DECIMAL128;

    private FormulaEngine() {
    }

    // ------------------------------------------------------------------ public API

    /** The variables a formula reads, in order of first appearance (function names excluded). */
    public static String[] extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        parseFormula(formula).accept(e -> {
            if (e.getKind() == Expr.Kind.VARIABLE) {
                vars.add(e.getText());
            }
        });
        return vars.toArray(new String[0]);
    }

    public static Expr parseFormula(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new RunFormulaException("formula is empty");
        }
        String text = formula.trim();
        if (text.startsWith("=") && !text.startsWith("==")) {
            text = text.substring(1);
        }
        return new Parser(text).parseAll();
    }

    public static Object execExcelFormula(String formula, Map<String, ?> variables) {
        return execExcelFormula(parseFormula(formula), variables, new BOSUDFunction[0]);
    }

    public static Object execExcelFormula(Expr expr, Map<String, ?> variables, BOSUDFunction[] functions) {
        Map<String, BOSUDFunction> udfs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (functions != null) {
            for (BOSUDFunction f : functions) {
                udfs.put(f.getName(), f);
            }
        }
        return new Evaluator(name -> lookup(variables, name), udfs).eval(expr);
    }

    /** Evaluates with a custom variable lookup (the lookup throws for an unknown name). */
    public static Object evaluate(Expr expr, Function<String, Object> variableLookup) {
        return new Evaluator(variableLookup, new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).eval(expr);
    }

    private static Object lookup(Map<String, ?> variables, String name) {
        if (variables != null && variables.containsKey(name)) {
            return variables.get(name);
        }
        int dot = name.indexOf('.');
        if (variables != null && dot > 0 && variables.containsKey(name.substring(0, dot))) {
            return property(variables.get(name.substring(0, dot)), name.substring(dot + 1));
        }
        throw new RunFormulaException("variable is not defined: " + name);
    }

    /** Reads a (dotted) property of a data entity or map; null when the owner is null. */
    @SuppressWarnings("rawtypes")
    public static Object property(Object owner, String path) {
        Object current = owner;
        for (String part : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            if (current instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) current;
                current = "id".equals(part) && !d.getValues().containsKey("id") ? d.getPkValue() : d.get(part);
            } else if (current instanceof Map) {
                current = ((Map) current).get(part);
            } else {
                throw new RunFormulaException("cannot read property '" + part + "' of " + current.getClass().getSimpleName());
            }
        }
        return current;
    }

    // ------------------------------------------------------------------ shared value helpers

    /** The plain value of a data entity (its id), a multi-language text (its text) or a character. */
    public static Object scalar(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static boolean isNumber(Object v) {
        return v instanceof Number;
    }

    private static boolean isNumericText(Object v) {
        return v instanceof String && ((String) v).trim().matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
    }

    public static BigDecimal toDecimal(Object v) {
        v = scalar(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new RunFormulaException("not a number: " + v);
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /**
     * Arithmetic: {@code + - * / %}. '+' joins text when either side is text; null on either side gives null;
     * integers stay integers for + - * %, everything else is computed in BigDecimal; dividing by zero throws
     * ArithmeticException.
     */
    public static Object arith(String op, Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            throw new RunFormulaException("cannot compute " + a + " " + op + " " + b);
        }
        if (isIntegral(a) && isIntegral(b) && !"/".equals(op)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r;
            switch (op) {
                case "+":
                    r = Math.addExact(x, y);
                    break;
                case "-":
                    r = Math.subtractExact(x, y);
                    break;
                case "*":
                    r = Math.multiplyExact(x, y);
                    break;
                case "%":
                    if (y == 0) {
                        throw new ArithmeticException("Division by zero");
                    }
                    r = x % y;
                    break;
                default:
                    throw new RunFormulaException("unknown operator " + op);
            }
            if (a instanceof Integer && b instanceof Integer && r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE) {
                return (int) r;
            }
            return r;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            case "/":
                if (y.signum() == 0) {
                    throw new ArithmeticException("Division by zero");
                }
                BigDecimal q = x.divide(y, DIVIDE_CONTEXT).stripTrailingZeros();
                return q.scale() < 0 ? q.setScale(0) : q;
            case "%":
                if (y.signum() == 0) {
                    throw new ArithmeticException("Division by zero");
                }
                return x.remainder(y);
            case "^":
                return x.pow(y.intValueExact());
            default:
                throw new RunFormulaException("unknown operator " + op);
        }
    }

    public static Object negate(Object v) {
        v = scalar(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return Math.negateExact((Integer) v);
        }
        if (v instanceof Long) {
            return Math.negateExact((Long) v);
        }
        return toDecimal(v).negate();
    }

    /**
     * Equality: numbers by value (a number and a numeric text compare as numbers), booleans with "1"/"true",
     * dates with dates or their yyyy-MM-dd text, otherwise by text. Null equals only null.
     */
    public static boolean valueEquals(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return a == b;
        }
        // a number against a number or a numeric text (two texts compare as texts)
        if ((isNumber(a) || isNumber(b)) && (isNumber(a) || isNumericText(a)) && (isNumber(b) || isNumericText(b))) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return isTrue(a) == isTrue(b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    /** Ordering of two non-null values: numbers by value, dates by time, otherwise by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            throw new RunFormulaException("cannot compare null");
        }
        if ((isNumber(a) || isNumericText(a)) && (isNumber(b) || isNumericText(b))) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Date of a Date or a yyyy-MM-dd[ HH:mm:ss] text; null otherwise. */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /** Truth of a condition value: booleans as they are, numbers when not zero, text "true"/"1"; null is false. */
    public static boolean isTrue(Object v) {
        v = scalar(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** SQL like: % any run, _ one character. */
    public static boolean like(Object value, Object pattern) {
        value = scalar(value);
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder("(?s)");
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return value.toString().matches(re.toString());
    }

    // ------------------------------------------------------------------ tokenizer

    private enum T {
        NUM, STR, ID, OP, LP, RP, COMMA, EOF
    }

    private static final class Tok {
        final T type;
        final String text;
        final Object value;
        final int pos;

        Tok(T type, String text, Object value, int pos) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        boolean word(String w) {
            return type == T.ID && text.equalsIgnoreCase(w);
        }

        boolean op(String o) {
            return type == T.OP && text.equals(o);
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> toks = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int st = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < n
                        && (Character.isDigit(s.charAt(i + 1)) || ((s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+') && i + 2 < n && Character.isDigit(s.charAt(i + 2))))) {
                    i += 2;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                String num = s.substring(st, i);
                Object v;
                if (num.matches("\\d+")) {
                    long l = Long.parseLong(num);
                    v = l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                } else {
                    v = new BigDecimal(num);
                }
                toks.add(new Tok(T.NUM, num, v, st));
            } else if (c == '\'' || c == '"') {
                int st = i;
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new RunFormulaException("unclosed text at " + st + ": " + s);
                    }
                    char d = s.charAt(i);
                    if (d == c) {
                        if (i + 1 < n && s.charAt(i + 1) == c) {
                            sb.append(c);
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                toks.add(new Tok(T.STR, sb.toString(), sb.toString(), st));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int st = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$'
                        || (s.charAt(i) == '.' && i + 1 < n && (Character.isLetterOrDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '_')))) {
                    i++;
                }
                toks.add(new Tok(T.ID, s.substring(st, i), null, st));
            } else if (c == '(') {
                toks.add(new Tok(T.LP, "(", null, i++));
            } else if (c == ')') {
                toks.add(new Tok(T.RP, ")", null, i++));
            } else if (c == ',') {
                toks.add(new Tok(T.COMMA, ",", null, i++));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two) || "==".equals(two)
                        || "&&".equals(two) || "||".equals(two)) {
                    toks.add(new Tok(T.OP, two, null, i));
                    i += 2;
                } else if ("+-*/%^&=<>!".indexOf(c) >= 0) {
                    toks.add(new Tok(T.OP, String.valueOf(c), null, i++));
                } else {
                    throw new RunFormulaException("unexpected character '" + c + "' at " + i + ": " + s);
                }
            }
        }
        toks.add(new Tok(T.EOF, "", null, n));
        return toks;
    }

    // ------------------------------------------------------------------ parser

    private static final class Parser {
        private final String source;
        private final List<Tok> toks;
        private int p;

        Parser(String source) {
            this.source = source;
            this.toks = tokenize(source);
        }

        private Tok peek() {
            return toks.get(p);
        }

        private Tok peek(int k) {
            return toks.get(Math.min(p + k, toks.size() - 1));
        }

        private Tok next() {
            return toks.get(p++);
        }

        private RunFormulaException error(String what) {
            return new RunFormulaException(what + " at " + peek().pos + ": " + source);
        }

        Expr parseAll() {
            Expr e = or();
            if (peek().type != T.EOF) {
                throw error("unexpected '" + peek().text + "'");
            }
            return e;
        }

        private Expr or() {
            Expr left = and();
            while (peek().word("or") || peek().op("||")) {
                next();
                left = Expr.binary("or", left, and());
            }
            return left;
        }

        private Expr and() {
            Expr left = not();
            while (peek().word("and") || peek().op("&&")) {
                next();
                left = Expr.binary("and", left, not());
            }
            return left;
        }

        private Expr not() {
            if ((peek().word("not") && peek(1).type != T.LP) || peek().op("!")) {
                next();
                return Expr.unary("not", not());
            }
            return comparison();
        }

        private Expr comparison() {
            Expr left = concat();
            Tok t = peek();
            if (t.type == T.OP && ("=".equals(t.text) || "==".equals(t.text) || "!=".equals(t.text) || "<>".equals(t.text)
                    || "<".equals(t.text) || "<=".equals(t.text) || ">".equals(t.text) || ">=".equals(t.text))) {
                next();
                String op = "==".equals(t.text) ? "=" : "!=".equals(t.text) ? "<>" : t.text;
                return Expr.binary(op, left, concat());
            }
            boolean negated = false;
            if (t.word("not") && (peek(1).word("like") || peek(1).word("in"))) {
                next();
                negated = true;
                t = peek();
            }
            if (t.word("like")) {
                next();
                Expr e = Expr.binary("like", left, concat());
                return negated ? Expr.unary("not", e) : e;
            }
            if (t.word("in")) {
                next();
                if (peek().type != T.LP) {
                    throw error("'(' expected after in");
                }
                next();
                List<Expr> items = new ArrayList<>();
                if (peek().type != T.RP) {
                    items.add(or());
                    while (peek().type == T.COMMA) {
                        next();
                        items.add(or());
                    }
                }
                expect(T.RP);
                Expr e = Expr.binary("in", left, Expr.list(items));
                return negated ? Expr.unary("not", e) : e;
            }
            if (t.word("is")) {
                next();
                boolean not = false;
                if (peek().word("not")) {
                    next();
                    not = true;
                }
                if (!peek().word("null")) {
                    throw error("null expected after is");
                }
                next();
                Expr e = Expr.unary("isnull", left);
                return not ? Expr.unary("not", e) : e;
            }
            return left;
        }

        private Expr concat() {
            Expr left = additive();
            while (peek().op("&")) {
                next();
                left = Expr.binary("&", left, additive());
            }
            return left;
        }

        private Expr additive() {
            Expr left = multiplicative();
            while (peek().op("+") || peek().op("-")) {
                String op = next().text;
                left = Expr.binary(op, left, multiplicative());
            }
            return left;
        }

        private Expr multiplicative() {
            Expr left = unary();
            while (peek().op("*") || peek().op("/") || peek().op("%")) {
                String op = next().text;
                left = Expr.binary(op, left, unary());
            }
            return left;
        }

        private Expr unary() {
            if (peek().op("-")) {
                next();
                return Expr.unary("-", unary());
            }
            if (peek().op("+")) {
                next();
                return unary();
            }
            return power();
        }

        private Expr power() {
            Expr base = primary();
            if (peek().op("^")) {
                next();
                return Expr.binary("^", base, unary());
            }
            return base;
        }

        private Expr primary() {
            Tok t = next();
            switch (t.type) {
                case NUM:
                case STR:
                    return Expr.literal(t.value);
                case LP: {
                    Expr e = or();
                    expect(T.RP);
                    return e;
                }
                case ID: {
                    if (t.word("true")) {
                        return Expr.literal(Boolean.TRUE);
                    }
                    if (t.word("false")) {
                        return Expr.literal(Boolean.FALSE);
                    }
                    if (t.word("null")) {
                        return Expr.literal(null);
                    }
                    if (peek().type == T.LP) {
                        next();
                        List<Expr> args = new ArrayList<>();
                        if (peek().type != T.RP) {
                            args.add(or());
                            while (peek().type == T.COMMA) {
                                next();
                                args.add(or());
                            }
                        }
                        expect(T.RP);
                        return Expr.function(t.text, args);
                    }
                    return Expr.variable(t.text);
                }
                default:
                    p--;
                    throw error(t.type == T.EOF ? "unexpected end" : "unexpected '" + t.text + "'");
            }
        }

        private void expect(T type) {
            if (peek().type != type) {
                throw error((type == T.RP ? "')'" : type.name()) + " expected");
            }
            next();
        }
    }

    // ------------------------------------------------------------------ evaluator

    private static final class Evaluator {
        private final Function<String, Object> vars;
        private final Map<String, BOSUDFunction> udfs;

        Evaluator(Function<String, Object> vars, Map<String, BOSUDFunction> udfs) {
            this.vars = vars;
            this.udfs = udfs;
        }

        Object eval(Expr e) {
            switch (e.getKind()) {
                case LITERAL:
                    return e.getValue();
                case VARIABLE:
                    return vars.apply(e.getText());
                case UNARY:
                    return unary(e);
                case BINARY:
                    return binary(e);
                case FUNCTION:
                    return function(e.getText(), e.getChildren());
                default:
                    List<Object> list = new ArrayList<>();
                    for (Expr c : e.getChildren()) {
                        list.add(eval(c));
                    }
                    return list;
            }
        }

        private Object unary(Expr e) {
            Expr operand = e.getChildren().get(0);
            switch (e.getText()) {
                case "not":
                    return !isTrue(eval(operand));
                case "-":
                    return negate(eval(operand));
                default:
                    Object v = scalar(eval(operand));
                    return v == null || (v instanceof String && ((String) v).trim().isEmpty());
            }
        }

        private Object binary(Expr e) {
            String op = e.getText();
            Expr l = e.getChildren().get(0);
            Expr r = e.getChildren().get(1);
            if ("and".equals(op)) {
                return isTrue(eval(l)) && isTrue(eval(r));
            }
            if ("or".equals(op)) {
                return isTrue(eval(l)) || isTrue(eval(r));
            }
            Object a = eval(l);
            Object b = eval(r);
            switch (op) {
                case "=":
                    return valueEquals(a, b);
                case "<>":
                    return !valueEquals(a, b);
                case "<":
                    return a != null && b != null && compareValues(a, b) < 0;
                case "<=":
                    return a != null && b != null && compareValues(a, b) <= 0;
                case ">":
                    return a != null && b != null && compareValues(a, b) > 0;
                case ">=":
                    return a != null && b != null && compareValues(a, b) >= 0;
                case "like":
                    return like(a, b);
                case "in":
                    for (Object item : (Collection<?>) b) {
                        if (valueEquals(a, item)) {
                            return true;
                        }
                    }
                    return false;
                case "&":
                    return (a == null ? "" : scalar(a).toString()) + (b == null ? "" : scalar(b).toString());
                default:
                    return arith(op, a, b);
            }
        }

        private Object function(String name, List<Expr> args) {
            BOSUDFunction udf = udfs.get(name);
            if (udf != null) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = eval(args.get(i));
                }
                return udf.call(values);
            }
            String fn = name.toUpperCase(Locale.ROOT);
            switch (fn) {
                case "IF":
                case "IIF":
                    argc(fn, args, 3);
                    return isTrue(eval(args.get(0))) ? eval(args.get(1)) : eval(args.get(2));
                case "AND":
                    for (Expr a : args) {
                        if (!isTrue(eval(a))) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Expr a : args) {
                        if (isTrue(eval(a))) {
                            return true;
                        }
                    }
                    return false;
                case "NOT":
                    argc(fn, args, 1);
                    return !isTrue(eval(args.get(0)));
                case "ISNULL": {
                    Object v = scalar(eval(args.get(0)));
                    boolean empty = v == null || (v instanceof String && ((String) v).trim().isEmpty());
                    if (args.size() == 1) {
                        return empty;
                    }
                    return empty ? eval(args.get(1)) : v;
                }
                case "ABS": {
                    argc(fn, args, 1);
                    BigDecimal v = toDecimal(eval(args.get(0)));
                    return v == null ? null : v.abs();
                }
                case "ROUND": {
                    BigDecimal v = toDecimal(eval(args.get(0)));
                    int scale = args.size() > 1 ? toDecimal(eval(args.get(1))).intValue() : 0;
                    return v == null ? null : v.setScale(scale, RoundingMode.HALF_UP);
                }
                case "MAX":
                case "MIN": {
                    Object best = null;
                    for (Expr a : args) {
                        Object v = eval(a);
                        if (v != null && (best == null || (compareValues(v, best) > 0) == "MAX".equals(fn))) {
                            best = v;
                        }
                    }
                    return best;
                }
                case "SUM": {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Expr a : args) {
                        BigDecimal v = toDecimal(eval(a));
                        if (v != null) {
                            sum = sum.add(v);
                        }
                    }
                    return sum;
                }
                case "LEN":
                    argc(fn, args, 1);
                    return text(eval(args.get(0))).length();
                case "LEFT": {
                    String s = text(eval(args.get(0)));
                    int k = toDecimal(eval(args.get(1))).intValue();
                    return s.substring(0, Math.max(0, Math.min(k, s.length())));
                }
                case "RIGHT": {
                    String s = text(eval(args.get(0)));
                    int k = toDecimal(eval(args.get(1))).intValue();
                    return s.substring(Math.max(0, s.length() - k));
                }
                case "MID": {
                    String s = text(eval(args.get(0)));
                    int start = Math.max(1, toDecimal(eval(args.get(1))).intValue()) - 1;
                    int k = toDecimal(eval(args.get(2))).intValue();
                    if (start >= s.length()) {
                        return "";
                    }
                    return s.substring(start, Math.min(s.length(), start + Math.max(0, k)));
                }
                case "UPPER":
                    return text(eval(args.get(0))).toUpperCase(Locale.ROOT);
                case "LOWER":
                    return text(eval(args.get(0))).toLowerCase(Locale.ROOT);
                case "TRIM":
                    return text(eval(args.get(0))).trim();
                case "CONCAT": {
                    StringBuilder sb = new StringBuilder();
                    for (Expr a : args) {
                        sb.append(text(eval(a)));
                    }
                    return sb.toString();
                }
                default:
                    throw new RunFormulaException("unknown function: " + name);
            }
        }

        private static String text(Object v) {
            v = scalar(v);
            return v == null ? "" : v.toString();
        }

        private static void argc(String fn, List<Expr> args, int count) {
            if (args.size() != count) {
                throw new RunFormulaException(fn + " takes " + count + " argument(s), got " + args.size());
            }
        }
    }
}
