// Stand-in for the Kingdee Cosmic platform's script FormulaEngine: parses a KScript formula and runs it on a map of variables.
package kd.bos.formula.platform.engine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.formula.platform.api.BaseFormulaFunctions;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.parser.KScriptParser;
import kd.bos.kscript.parser.Lexer;
import kd.bos.kscript.parser.TokenList;
import kd.bos.kscript.runtime.Interpreter;

public class FormulaEngine {

    private static final int CACHE_LIMIT = 1024;
    /** parsed scripts by text (the statement trees are not changed by a run) */
    private static final Map<String, List<CodeStmt>> PARSED = new ConcurrentHashMap<>();

    private FormulaEngine() {
    }

    /** Runs a script with an interpreter that knows the base formula functions. */
    public static Object runFormula(String script, Map<String, ?> variables) throws RunFormulaException {
        Interpreter interpreter = new Interpreter();
        interpreter.addFunctionProvider(new BaseFormulaFunctions());
        return runFormula(interpreter, script, variables);
    }

    /**
     * Runs a script: the value of its first return, else of its last top-level expression. Any failure
     * (syntax, unknown variable or function, arithmetic) comes out as RunFormulaException with the cause.
     */
    public static Object runFormula(Interpreter interpreter, String script, Map<String, ?> variables) throws RunFormulaException {
        List<CodeStmt> stmts;
        try {
            stmts = parse(script);
        } catch (RuntimeException e) {
            throw new RunFormulaException(e.getMessage(), e);
        }
        try {
            return interpreter.execute(stmts, variables);
        } catch (RuntimeException e) {
            throw new RunFormulaException(e.getMessage() + " (formula: " + script + ")", e);
        }
    }

    public static List<CodeStmt> parse(String script) {
        if (script == null || script.trim().isEmpty()) {
            throw new RunFormulaException("formula is empty");
        }
        List<CodeStmt> stmts = PARSED.get(script);
        if (stmts == null) {
            KScriptParser parser = new KScriptParser(new TokenList(new Lexer(script)));
            parser.parse();
            stmts = parser.stmtList;
            if (PARSED.size() >= CACHE_LIMIT) {
                PARSED.clear();
            }
            PARSED.put(script, stmts);
        }
        return stmts;
    }
}
