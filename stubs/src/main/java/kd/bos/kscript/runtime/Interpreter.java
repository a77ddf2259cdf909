// Stand-in for the Kingdee Cosmic platform's KScript Interpreter: runs parsed script statements on a map of variables.
package kd.bos.kscript.runtime;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;
import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.LambdaExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.ObjectCreateExpr;
import kd.bos.kscript.dom.expr.PrimitiveExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.BreakStmt;
import kd.bos.kscript.dom.stmt.CaseItem;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.ContinueStmt;
import kd.bos.kscript.dom.stmt.DoStmt;
import kd.bos.kscript.dom.stmt.ExprListStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.dom.stmt.ForStmt;
import kd.bos.kscript.dom.stmt.IfStmt;
import kd.bos.kscript.dom.stmt.ReturnStmt;
import kd.bos.kscript.dom.stmt.SwitchStmt;
import kd.bos.kscript.dom.stmt.VarDeclItem;
import kd.bos.kscript.dom.stmt.VarDeclStmt;
import kd.bos.kscript.dom.stmt.WhileStmt;

/**
 * Runs statements. Names are read from the script's own variables first, then from the context map; a dotted
 * name ({@code org.number}) is first looked up whole in the context, then read as a property. Functions called
 * without an owner come from the function providers (their public methods, names case-insensitive, first
 * provider first). The result of a run is the value of the first {@code return} reached, else the value of the
 * last top-level expression statement, else null. Arithmetic and comparison follow {@link FormulaEngine}.
 * With {@link #setForBot(boolean) forBot} set, scripts may not create Java objects ({@code new}).
 */
public class Interpreter {

    private static final int MAX_LOOPS = 1_000_000;

    private final List<Object> functionProviders = new ArrayList<>();
    private boolean forBot;

    public void addFunctionProvider(Object provider) {
        functionProviders.add(provider);
    }

    public void setForBot(boolean forBot) {
        this.forBot = forBot;
    }

    /** Runs the statements on the given variables. */
    public Object execute(List<CodeStmt> stmts, Map<String, ?> context) {
        Run run = new Run(context == null ? new HashMap<>() : context);
        Object last = null;
        try {
            for (CodeStmt s : stmts) {
                last = null;
                if (s instanceof ExprStmt) {
                    last = run.eval(((ExprStmt) s).expr);
                } else {
                    run.exec(s);
                }
            }
            return last;
        } catch (ReturnSignal r) {
            return r.value;
        } catch (BreakSignal | ContinueSignal s) {
            throw new InterpreterException("break or continue outside of a loop");
        } catch (InterpreterException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new InterpreterException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ control signals

    private static final class ReturnSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Object value;

        ReturnSignal(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    private static final class BreakSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BreakSignal() {
            super(null, null, false, false);
        }
    }

    private static final class ContinueSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ContinueSignal() {
            super(null, null, false, false);
        }
    }

    /** A script lambda as a value; callable from the script (f(x) or f.call(x)) and usable as a Java Function/Predicate. */
    public final class Lambda implements java.util.function.Function<Object, Object>, Predicate<Object> {
        private final LambdaExpr expr;
        private final Run run;

        Lambda(LambdaExpr expr, Run run) {
            this.expr = expr;
            this.run = run;
        }

        public Object call(Object... args) {
            Map<String, Object> saved = new HashMap<>(run.locals);
            try {
                for (int i = 0; i < expr.paramList.size(); i++) {
                    run.locals.put(expr.paramList.get(i).toString(), i < args.length ? args[i] : null);
                }
                return run.eval(expr.expr);
            } finally {
                run.locals.clear();
                run.locals.putAll(saved);
            }
        }

        @Override
        public Object apply(Object o) {
            return call(o);
        }

        @Override
        public boolean test(Object o) {
            return FormulaEngine.isTrue(call(o));
        }

        @Override
        public String toString() {
            return expr.toString();
        }
    }

    // ------------------------------------------------------------------ one run

    private final class Run {
        private final Map<String, ?> context;
        private final Map<String, Object> locals = new HashMap<>();

        Run(Map<String, ?> context) {
            this.context = context;
        }

        void execAll(List<CodeStmt> stmts) {
            if (stmts != null) {
                for (CodeStmt s : stmts) {
                    exec(s);
                }
            }
        }

        void exec(CodeStmt s) {
            if (s == null) {
                return;
            }
            if (s instanceof ExprStmt) {
                eval(((ExprStmt) s).expr);
            } else if (s instanceof ExprListStmt) {
                for (CodeExpr e : ((ExprListStmt) s).exprList) {
                    eval(e);
                }
            } else if (s instanceof VarDeclStmt) {
                for (VarDeclItem item : ((VarDeclStmt) s).varDeclList) {
                    locals.put(item.name, item.initExpr == null ? null : eval(item.initExpr));
                }
            } else if (s instanceof BlockStmt) {
                execAll(((BlockStmt) s).stmtList);
            } else if (s instanceof IfStmt) {
                IfStmt st = (IfStmt) s;
                if (test(st.testExpr)) {
                    execAll(st.trueStmtList);
                    return;
                }
                for (CodeStmt branch : st.elseIfList) {
                    IfStmt elseIf = (IfStmt) branch;
                    if (test(elseIf.testExpr)) {
                        execAll(elseIf.trueStmtList);
                        return;
                    }
                }
                execAll(st.elseStmtList);
            } else if (s instanceof WhileStmt) {
                WhileStmt st = (WhileStmt) s;
                int guard = 0;
                while (test(st.testExpr)) {
                    checkLoop(++guard);
                    if (!loopBody(st.stmtList)) {
                        break;
                    }
                }
            } else if (s instanceof DoStmt) {
                DoStmt st = (DoStmt) s;
                int guard = 0;
                do {
                    checkLoop(++guard);
                    if (!loopBody(st.stmtList)) {
                        break;
                    }
                } while (test(st.testExpr));
            } else if (s instanceof ForStmt) {
                ForStmt st = (ForStmt) s;
                int guard = 0;
                for (exec(st.initStmt); st.testExpr == null || test(st.testExpr); exec(st.incrementStmt)) {
                    checkLoop(++guard);
                    if (!loopBody(st.stmtList)) {
                        break;
                    }
                }
            } else if (s instanceof SwitchStmt) {
                switchStmt((SwitchStmt) s);
            } else if (s instanceof ReturnStmt) {
                throw new ReturnSignal(((ReturnStmt) s).expr == null ? null : eval(((ReturnStmt) s).expr));
            } else if (s instanceof BreakStmt) {
                throw new BreakSignal();
            } else if (s instanceof ContinueStmt) {
                throw new ContinueSignal();
            } else {
                throw new InterpreterException("unsupported statement " + s.getClass().getSimpleName());
            }
        }

        /** false when the loop is to stop (break) */
        private boolean loopBody(List<CodeStmt> body) {
            try {
                execAll(body);
            } catch (BreakSignal b) {
                return false;
            } catch (ContinueSignal c) {
                return true;
            }
            return true;
        }

        private void checkLoop(int count) {
            if (count > MAX_LOOPS) {
                throw new InterpreterException("loop runs more than " + MAX_LOOPS + " times");
            }
        }

        private void switchStmt(SwitchStmt st) {
            Object value = eval(st.testExpr);
            List<CaseItem> items = new ArrayList<>(st.caseItemList);
            int start = -1;
            for (int i = 0; i < items.size(); i++) {
                if (FormulaEngine.valueEquals(value, eval(items.get(i).expr))) {
                    start = i;
                    break;
                }
            }
            try {
                if (start >= 0) {
                    // fall through the following cases until a break
                    for (int i = start; i < items.size(); i++) {
                        execAll(items.get(i).stmtList);
                    }
                }
                if (st.defaultCaseItem != null) {
                    execAll(st.defaultCaseItem.stmtList);
                }
            } catch (BreakSignal b) {
                // end of switch
            }
        }

        private boolean test(CodeExpr e) {
            return FormulaEngine.isTrue(eval(e));
        }

        // -------------------------------------------------------------- expressions

        Object eval(CodeExpr e) {
            if (e instanceof PrimitiveExpr) {
                return ((PrimitiveExpr) e).value;
            }
            if (e instanceof IdentifierExpr) {
                return variable(((IdentifierExpr) e).value);
            }
            if (e instanceof PropertyExpr) {
                return property((PropertyExpr) e);
            }
            if (e instanceof BinaryOpExpr) {
                return binary((BinaryOpExpr) e);
            }
            if (e instanceof UnaryExpr) {
                return unary((UnaryExpr) e);
            }
            if (e instanceof ConditionExpr) {
                ConditionExpr c = (ConditionExpr) e;
                return test(c.testExpr) ? eval(c.trueExpr) : eval(c.falseExpr);
            }
            if (e instanceof MethodInvokeExpr) {
                return invoke((MethodInvokeExpr) e);
            }
            if (e instanceof ArrayIndexerExpr) {
                ArrayIndexerExpr a = (ArrayIndexerExpr) e;
                return index(eval(a.targetObjExpr), eval(a.indexExpr));
            }
            if (e instanceof LambdaExpr) {
                return new Lambda((LambdaExpr) e, this);
            }
            if (e instanceof ObjectCreateExpr) {
                return create((ObjectCreateExpr) e);
            }
            throw new InterpreterException("unsupported expression " + e);
        }

        private boolean isDefined(String name) {
            return locals.containsKey(name) || context.containsKey(name);
        }

        private Object variable(String name) {
            if (locals.containsKey(name)) {
                return locals.get(name);
            }
            if (context.containsKey(name)) {
                return context.get(name);
            }
            throw new InterpreterException("variable is not defined: " + name);
        }

        private Object property(PropertyExpr p) {
            String full = p.toString();
            if (isDefined(full)) {
                return variable(full);
            }
            Object owner = eval(p.owner);
            return readProperty(owner, p.propertyName);
        }

        private Object binary(BinaryOpExpr b) {
            String op = b.operator;
            switch (op) {
                case "&&":
                    return test(b.left) && test(b.right);
                case "||":
                    return test(b.left) || test(b.right);
                case "=":
                    return assign(b.left, eval(b.right));
                case "+=":
                case "-=":
                case "*=":
                case "/=":
                case "%=":
                    return assign(b.left, FormulaEngine.arith(op.substring(0, 1), eval(b.left), eval(b.right)));
                default:
                    break;
            }
            Object l = eval(b.left);
            Object r = eval(b.right);
            switch (op) {
                case "==":
                case "===":
                    return FormulaEngine.valueEquals(l, r);
                case "!=":
                case "!==":
                    return !FormulaEngine.valueEquals(l, r);
                case "<":
                    return l != null && r != null && FormulaEngine.compareValues(l, r) < 0;
                case "<=":
                    return l != null && r != null && FormulaEngine.compareValues(l, r) <= 0;
                case ">":
                    return l != null && r != null && FormulaEngine.compareValues(l, r) > 0;
                case ">=":
                    return l != null && r != null && FormulaEngine.compareValues(l, r) >= 0;
                default:
                    return FormulaEngine.arith(op, l, r);
            }
        }

        private Object unary(UnaryExpr u) {
            switch (u.operator) {
                case "!":
                    return !test(u.expr);
                case "-":
                    return FormulaEngine.negate(eval(u.expr));
                case "+":
                    return eval(u.expr);
                default: {
                    Object old = eval(u.expr);
                    Object updated = FormulaEngine.arith("++".equals(u.operator) ? "+" : "-", old, 1);
                    assign(u.expr, updated);
                    return u.postfix ? old : updated;
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object assign(CodeExpr target, Object value) {
            if (target instanceof IdentifierExpr) {
                locals.put(((IdentifierExpr) target).value, value);
            } else if (target instanceof PropertyExpr) {
                PropertyExpr p = (PropertyExpr) target;
                if (isDefined(p.toString())) {
                    locals.put(p.toString(), value);
                } else {
                    Object owner = eval(p.owner);
                    if (owner instanceof DynamicObject) {
                        ((DynamicObject) owner).set(p.propertyName, value);
                    } else if (owner instanceof Map) {
                        ((Map) owner).put(p.propertyName, value);
                    } else {
                        throw new InterpreterException("cannot set property " + p);
                    }
                }
            } else if (target instanceof ArrayIndexerExpr) {
                ArrayIndexerExpr a = (ArrayIndexerExpr) target;
                Object owner = eval(a.targetObjExpr);
                Object key = eval(a.indexExpr);
                if (owner instanceof List) {
                    ((List) owner).set(FormulaEngine.toDecimal(key).intValueExact(), value);
                } else if (owner instanceof Map) {
                    ((Map) owner).put(key, value);
                } else if (owner != null && owner.getClass().isArray()) {
                    Array.set(owner, FormulaEngine.toDecimal(key).intValueExact(), value);
                } else {
                    throw new InterpreterException("cannot set " + target);
                }
            } else {
                throw new InterpreterException("cannot assign to " + target);
            }
            return value;
        }

        @SuppressWarnings("rawtypes")
        private Object index(Object owner, Object key) {
            if (owner == null) {
                throw new InterpreterException("cannot index null");
            }
            if (owner instanceof Map) {
                return ((Map) owner).get(key);
            }
            if (owner instanceof DynamicObject) {
                return readProperty(owner, String.valueOf(key));
            }
            int i = FormulaEngine.toDecimal(key).intValueExact();
            if (owner instanceof List) {
                return ((List) owner).get(i);
            }
            if (owner.getClass().isArray()) {
                return Array.get(owner, i);
            }
            if (owner instanceof String) {
                return String.valueOf(((String) owner).charAt(i));
            }
            throw new InterpreterException("cannot index " + owner.getClass().getSimpleName());
        }

        private Object invoke(MethodInvokeExpr m) {
            List<Object> args = new ArrayList<>(m.paramList.size());
            for (CodeExpr p : m.paramList) {
                args.add(eval(p));
            }
            if (m.owner == null) {
                if (locals.get(m.methodName) instanceof Lambda) {
                    return ((Lambda) locals.get(m.methodName)).call(args.toArray());
                }
                for (Object provider : functionProviders) {
                    Method method = findMethod(provider.getClass(), m.methodName, args);
                    if (method != null) {
                        return call(method, provider, args);
                    }
                }
                throw new InterpreterException("function is not defined: " + m.methodName + " with " + args.size() + " argument(s)");
            }
            Object owner = eval(m.owner);
            if (owner == null) {
                throw new InterpreterException("cannot call " + m.methodName + " on null: " + m.owner);
            }
            if (owner instanceof Lambda && "call".equals(m.methodName)) {
                return ((Lambda) owner).call(args.toArray());
            }
            if (owner instanceof Class || owner instanceof ClassLoader || "getClass".equals(m.methodName)) {
                throw new InterpreterException("reflection is not allowed in scripts");
            }
            Method method = findMethod(owner.getClass(), m.methodName, args);
            if (method == null) {
                throw new InterpreterException("method is not defined: " + owner.getClass().getSimpleName() + "." + m.methodName);
            }
            return call(method, owner, args);
        }

        private Object call(Method method, Object target, List<Object> args) {
            try {
                method.setAccessible(true);
                return method.invoke(target, convertArgs(method, args));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new InterpreterException(cause.getMessage(), cause);
            } catch (IllegalAccessException e) {
                throw new InterpreterException(e.getMessage(), e);
            }
        }

        private Object create(ObjectCreateExpr c) {
            List<Object> items = new ArrayList<>(c.initExprList.size());
            for (CodeExpr e : c.initExprList) {
                items.add(eval(e));
            }
            if (c.className == null) {
                return items;
            }
            if (forBot) {
                throw new InterpreterException("creating objects is not allowed here: new " + c.className);
            }
            Class<?> type = resolveClass(c.className);
            List<Object> args = new ArrayList<>(c.paramList.size());
            for (CodeExpr e : c.paramList) {
                args.add(eval(e));
            }
            Object created = null;
            for (Constructor<?> ctor : type.getConstructors()) {
                if (accepts(ctor, args)) {
                    try {
                        created = ctor.newInstance(convertArgs(ctor, args));
                        break;
                    } catch (InvocationTargetException e) {
                        throw new InterpreterException(e.getCause().getMessage(), e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new InterpreterException(e.getMessage(), e);
                    }
                }
            }
            if (created == null) {
                throw new InterpreterException("no constructor " + c.className + " with " + args.size() + " argument(s)");
            }
            if (!items.isEmpty()) {
                if (!(created instanceof Collection)) {
                    throw new InterpreterException("only collections take { items }: " + c.className);
                }
                addAll(created, items);
            }
            return created;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void addAll(Object collection, List<Object> items) {
            ((Collection) collection).addAll(items);
        }
    }

    // ------------------------------------------------------------------ reflection helpers

    private static Class<?> resolveClass(String name) {
        String[] candidates = name.contains(".") ? new String[] {name}
                : new String[] {"java.lang." + name, "java.util." + name, "java.math." + name};
        for (String candidate : candidates) {
            if (!(candidate.startsWith("java.lang.") || candidate.startsWith("java.util.") || candidate.startsWith("java.math."))
                    || candidate.startsWith("java.lang.reflect.") || candidate.startsWith("java.lang.invoke.")) {
                continue;
            }
            try {
                Class<?> type = Class.forName(candidate);
                if (type == Class.class || type == Runtime.class || type == ProcessBuilder.class || type == System.class
                        || type == Thread.class || ClassLoader.class.isAssignableFrom(type)) {
                    break;
                }
                return type;
            } catch (ClassNotFoundException e) {
                // next candidate
            }
        }
        throw new InterpreterException("type is not available in scripts: " + name);
    }

    @SuppressWarnings("rawtypes")
    static Object readProperty(Object owner, String name) {
        if (owner == null) {
            return null;
        }
        if (owner instanceof DynamicObject || owner instanceof Map) {
            return FormulaEngine.property(owner, name);
        }
        if ("length".equals(name) || "size".equals(name)) {
            if (owner.getClass().isArray()) {
                return Array.getLength(owner);
            }
            if (owner instanceof Collection) {
                return ((Collection) owner).size();
            }
            if (owner instanceof String) {
                return ((String) owner).length();
            }
        }
        String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + cap, "is" + cap}) {
            try {
                Method m = owner.getClass().getMethod(getter);
                if (m.getDeclaringClass() != Object.class) {
                    return m.invoke(owner);
                }
            } catch (NoSuchMethodException e) {
                // try next
            } catch (ReflectiveOperationException e) {
                throw new InterpreterException(e.getMessage(), e);
            }
        }
        try {
            Field f = owner.getClass().getField(name);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new InterpreterException("property is not defined: " + owner.getClass().getSimpleName() + "." + name);
        }
    }

    /** A public method by name (exact name first, then ignoring case) that takes the arguments; Object's own methods excluded. */
    private static Method findMethod(Class<?> type, String name, List<Object> args) {
        Method loose = null;
        for (Method m : type.getMethods()) {
            if (m.getDeclaringClass() == Object.class || !Modifier.isPublic(m.getModifiers())) {
                continue;
            }
            if (!m.getName().equalsIgnoreCase(name) || !accepts(m, args)) {
                continue;
            }
            if (m.getName().equals(name)) {
                if (!m.isVarArgs()) {
                    return m;
                }
                loose = loose == null || !loose.getName().equals(name) ? m : loose;
            } else if (loose == null) {
                loose = m;
            }
        }
        return loose;
    }

    private static boolean accepts(Executable m, List<Object> args) {
        Class<?>[] types = m.getParameterTypes();
        if (m.isVarArgs()) {
            if (args.size() < types.length - 1) {
                return false;
            }
            for (int i = 0; i < types.length - 1; i++) {
                if (!convertible(args.get(i), types[i])) {
                    return false;
                }
            }
            Class<?> component = types[types.length - 1].getComponentType();
            for (int i = types.length - 1; i < args.size(); i++) {
                if (!convertible(args.get(i), component)) {
                    return false;
                }
            }
            return true;
        }
        if (types.length != args.size()) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!convertible(args.get(i), types[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean convertible(Object v, Class<?> type) {
        if (v == null) {
            return !type.isPrimitive();
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(v)) {
            return true;
        }
        if (Number.class.isAssignableFrom(boxed) || boxed == BigDecimal.class) {
            return v instanceof Number;
        }
        return boxed == String.class && (v instanceof Number || v instanceof Character);
    }

    private static Object[] convertArgs(Executable m, List<Object> args) {
        Class<?>[] types = m.getParameterTypes();
        Object[] out = new Object[types.length];
        int fixed = m.isVarArgs() ? types.length - 1 : types.length;
        for (int i = 0; i < fixed; i++) {
            out[i] = convert(args.get(i), types[i]);
        }
        if (m.isVarArgs()) {
            Class<?> component = types[types.length - 1].getComponentType();
            Object rest = Array.newInstance(component, args.size() - fixed);
            for (int i = fixed; i < args.size(); i++) {
                Array.set(rest, i - fixed, convert(args.get(i), component));
            }
            out[types.length - 1] = rest;
        }
        return out;
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null) {
            return null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(v)) {
            return v;
        }
        if (boxed == String.class) {
            return v.toString();
        }
        BigDecimal d = FormulaEngine.toDecimal(v);
        if (boxed == Integer.class) {
            return d.intValue();
        }
        if (boxed == Long.class) {
            return d.longValue();
        }
        if (boxed == Double.class) {
            return d.doubleValue();
        }
        if (boxed == Float.class) {
            return d.floatValue();
        }
        if (boxed == Short.class) {
            return d.shortValue();
        }
        if (boxed == Byte.class) {
            return d.byteValue();
        }
        if (boxed == BigDecimal.class || boxed == Number.class) {
            return d;
        }
        throw new InterpreterException("cannot convert " + v + " to " + type.getSimpleName());
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        switch (type.getName().toLowerCase(Locale.ROOT)) {
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "double":
                return Double.class;
            case "float":
                return Float.class;
            case "boolean":
                return Boolean.class;
            case "short":
                return Short.class;
            case "byte":
                return Byte.class;
            case "char":
                return Character.class;
            default:
                return Void.class;
        }
    }
}
