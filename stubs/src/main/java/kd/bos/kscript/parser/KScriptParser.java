// Stand-in for the Kingdee Cosmic platform's KScriptParser: reads a JavaScript-like script into statement and expression nodes.
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.List;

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
 * Statements: blocks, var, if/else if/else, while, do-while, for, switch/case/default, break, continue, return,
 * expression statements (semicolons optional). Expressions, loosest first: lambda (x => e, (a, b) => e),
 * assignment (= += -= *= /= %=), ?:, ||, &&, == != === !==, < <= > >=, + -, * / %, prefix ! - + ++ --,
 * postfix . [] () ++ --; literals, names, new T(args) {items}, [items].
 */
public class KScriptParser {

    private final TokenList tokens;

    /** the top-level statements after {@link #parse()} */
    public List<CodeStmt> stmtList = new ArrayList<>();

    public KScriptParser(TokenList tokens) {
        this.tokens = tokens;
    }

    public void parse() {
        stmtList = new ArrayList<>();
        while (tokens.peek().getType() != Token.Type.EOF) {
            CodeStmt s = statement();
            if (s != null) {
                stmtList.add(s);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private boolean isOp(String op) {
        return tokens.peek().is(Token.Type.OPERATOR, op);
    }

    private boolean isKeyword(String word) {
        return tokens.peek().is(Token.Type.KEYWORD, word);
    }

    private Token expectOp(String op) {
        if (!isOp(op)) {
            throw error("'" + op + "' expected");
        }
        return tokens.next();
    }

    private String expectIdentifier() {
        Token t = tokens.peek();
        if (t.getType() != Token.Type.IDENTIFIER) {
            throw error("name expected");
        }
        tokens.next();
        return t.getText();
    }

    private void optionalSemicolon() {
        if (isOp(";")) {
            tokens.next();
        }
    }

    private ParserException error(String what) {
        Token t = tokens.peek();
        String found = t.getType() == Token.Type.EOF ? "end of script" : "'" + t.getText() + "'";
        return new ParserException(what + ", found " + found + " at " + t.getPosition() + ": " + tokens.getSource());
    }

    // ------------------------------------------------------------------ statements

    private CodeStmt statement() {
        if (isOp(";")) {
            tokens.next();
            return null;
        }
        if (isOp("{")) {
            return new BlockStmt(block());
        }
        if (isKeyword("var")) {
            VarDeclStmt s = varDecl();
            optionalSemicolon();
            return s;
        }
        if (isKeyword("if")) {
            return ifStatement();
        }
        if (isKeyword("while")) {
            tokens.next();
            CodeExpr test = parenthesized();
            return new WhileStmt(test, body());
        }
        if (isKeyword("do")) {
            tokens.next();
            List<CodeStmt> body = body();
            if (!isKeyword("while")) {
                throw error("'while' expected");
            }
            tokens.next();
            CodeExpr test = parenthesized();
            optionalSemicolon();
            return new DoStmt(body, test);
        }
        if (isKeyword("for")) {
            return forStatement();
        }
        if (isKeyword("switch")) {
            return switchStatement();
        }
        if (isKeyword("break")) {
            tokens.next();
            optionalSemicolon();
            return new BreakStmt();
        }
        if (isKeyword("continue")) {
            tokens.next();
            optionalSemicolon();
            return new ContinueStmt();
        }
        if (isKeyword("return")) {
            tokens.next();
            CodeExpr value = null;
            if (!isOp(";") && !isOp("}") && tokens.peek().getType() != Token.Type.EOF) {
                value = expression();
            }
            optionalSemicolon();
            return new ReturnStmt(value);
        }
        CodeStmt s = expressionStatement();
        optionalSemicolon();
        return s;
    }

    private CodeStmt expressionStatement() {
        List<CodeExpr> list = new ArrayList<>();
        list.add(expression());
        while (isOp(",")) {
            tokens.next();
            list.add(expression());
        }
        return list.size() == 1 ? new ExprStmt(list.get(0)) : new ExprListStmt(list);
    }

    private List<CodeStmt> block() {
        expectOp("{");
        List<CodeStmt> list = new ArrayList<>();
        while (!isOp("}")) {
            if (tokens.peek().getType() == Token.Type.EOF) {
                throw error("'}' expected");
            }
            CodeStmt s = statement();
            if (s != null) {
                list.add(s);
            }
        }
        tokens.next();
        return list;
    }

    /** a block, or a single statement */
    private List<CodeStmt> body() {
        if (isOp("{")) {
            return block();
        }
        List<CodeStmt> list = new ArrayList<>();
        CodeStmt s = statement();
        if (s != null) {
            list.add(s);
        }
        return list;
    }

    private CodeExpr parenthesized() {
        expectOp("(");
        CodeExpr e = expression();
        expectOp(")");
        return e;
    }

    private VarDeclStmt varDecl() {
        tokens.next();
        List<VarDeclItem> items = new ArrayList<>();
        do {
            if (!items.isEmpty()) {
                tokens.next();
            }
            String name = expectIdentifier();
            CodeExpr init = null;
            if (isOp("=")) {
                tokens.next();
                init = expression();
            }
            items.add(new VarDeclItem(name, init));
        } while (isOp(","));
        return new VarDeclStmt(items);
    }

    private IfStmt ifStatement() {
        tokens.next();
        IfStmt top = new IfStmt(parenthesized(), body());
        while (isKeyword("else")) {
            tokens.next();
            if (isKeyword("if")) {
                tokens.next();
                top.elseIfList.add(new IfStmt(parenthesized(), body()));
            } else {
                top.elseStmtList = body();
                break;
            }
        }
        return top;
    }

    private ForStmt forStatement() {
        tokens.next();
        expectOp("(");
        CodeStmt init = null;
        if (!isOp(";")) {
            init = isKeyword("var") ? varDecl() : expressionStatement();
        }
        expectOp(";");
        CodeExpr test = isOp(";") ? null : expression();
        expectOp(";");
        CodeStmt increment = isOp(")") ? null : expressionStatement();
        expectOp(")");
        return new ForStmt(init, test, increment, body());
    }

    private SwitchStmt switchStatement() {
        tokens.next();
        SwitchStmt s = new SwitchStmt(parenthesized());
        expectOp("{");
        CaseItem current = null;
        while (!isOp("}")) {
            if (isKeyword("case")) {
                tokens.next();
                current = new CaseItem(expression());
                expectOp(":");
                s.caseItemList.add(current);
            } else if (isKeyword("default")) {
                tokens.next();
                expectOp(":");
                current = new CaseItem(null);
                s.defaultCaseItem = current;
            } else if (tokens.peek().getType() == Token.Type.EOF) {
                throw error("'}' expected");
            } else {
                if (current == null) {
                    throw error("'case' expected");
                }
                CodeStmt st = statement();
                if (st != null) {
                    current.stmtList.add(st);
                }
            }
        }
        tokens.next();
        return s;
    }

    // ------------------------------------------------------------------ expressions

    public CodeExpr expression() {
        CodeExpr lambda = tryLambda();
        if (lambda != null) {
            return lambda;
        }
        CodeExpr left = conditional();
        Token t = tokens.peek();
        if (t.getType() == Token.Type.OPERATOR && ("=".equals(t.getText()) || "+=".equals(t.getText()) || "-=".equals(t.getText())
                || "*=".equals(t.getText()) || "/=".equals(t.getText()) || "%=".equals(t.getText()))) {
            if (!(left instanceof IdentifierExpr || left instanceof PropertyExpr || left instanceof ArrayIndexerExpr)) {
                throw error("cannot assign to " + left);
            }
            tokens.next();
            return new BinaryOpExpr(left, t.getText(), expression());
        }
        return left;
    }

    private CodeExpr tryLambda() {
        int mark = tokens.mark();
        List<CodeExpr> params = new ArrayList<>();
        if (tokens.peek().getType() == Token.Type.IDENTIFIER && tokens.peek(1).is(Token.Type.OPERATOR, "=>")) {
            params.add(new IdentifierExpr(tokens.next().getText()));
        } else if (isOp("(")) {
            tokens.next();
            boolean ok = true;
            while (!isOp(")")) {
                if (tokens.peek().getType() != Token.Type.IDENTIFIER) {
                    ok = false;
                    break;
                }
                params.add(new IdentifierExpr(tokens.next().getText()));
                if (isOp(",")) {
                    tokens.next();
                } else if (!isOp(")")) {
                    ok = false;
                    break;
                }
            }
            if (!ok || !isOp(")") || !tokens.peek(1).is(Token.Type.OPERATOR, "=>")) {
                tokens.reset(mark);
                return null;
            }
            tokens.next();
        } else {
            return null;
        }
        expectOp("=>");
        return new LambdaExpr(params, expression());
    }

    private CodeExpr conditional() {
        CodeExpr test = binary(0);
        if (isOp("?")) {
            tokens.next();
            CodeExpr whenTrue = expression();
            expectOp(":");
            CodeExpr whenFalse = expression();
            return new ConditionExpr(test, whenTrue, whenFalse);
        }
        return test;
    }

    private static final String[][] LEVELS = {
            {"||"}, {"&&"}, {"==", "!=", "===", "!=="}, {"<", "<=", ">", ">="}, {"+", "-"}, {"*", "/", "%"}};

    private CodeExpr binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        CodeExpr left = binary(level + 1);
        while (true) {
            String op = null;
            for (String candidate : LEVELS[level]) {
                if (isOp(candidate)) {
                    op = candidate;
                    break;
                }
            }
            if (op == null) {
                return left;
            }
            tokens.next();
            left = new BinaryOpExpr(left, op, binary(level + 1));
        }
    }

    private CodeExpr unary() {
        for (String op : new String[] {"!", "-", "+", "++", "--"}) {
            if (isOp(op)) {
                tokens.next();
                return new UnaryExpr(op, unary(), false);
            }
        }
        return postfix(primary());
    }

    private CodeExpr postfix(CodeExpr e) {
        while (true) {
            if (isOp(".")) {
                tokens.next();
                Token nameTok = tokens.next();
                if (nameTok.getType() != Token.Type.IDENTIFIER && nameTok.getType() != Token.Type.KEYWORD) {
                    throw error("name expected after '.'");
                }
                if (isOp("(")) {
                    e = new MethodInvokeExpr(e, nameTok.getText(), arguments("(", ")"));
                } else {
                    e = new PropertyExpr(e, nameTok.getText());
                }
            } else if (isOp("[")) {
                tokens.next();
                CodeExpr index = expression();
                expectOp("]");
                e = new ArrayIndexerExpr(e, index);
            } else if (isOp("++") || isOp("--")) {
                e = new UnaryExpr(tokens.next().getText(), e, true);
            } else {
                return e;
            }
        }
    }

    private List<CodeExpr> arguments(String open, String close) {
        expectOp(open);
        List<CodeExpr> args = new ArrayList<>();
        if (!isOp(close)) {
            args.add(expression());
            while (isOp(",")) {
                tokens.next();
                args.add(expression());
            }
        }
        expectOp(close);
        return args;
    }

    private CodeExpr primary() {
        Token t = tokens.peek();
        switch (t.getType()) {
            case NUMBER:
            case STRING:
                tokens.next();
                return new PrimitiveExpr(t.getValue());
            case IDENTIFIER:
                tokens.next();
                if (isOp("(")) {
                    return new MethodInvokeExpr(null, t.getText(), arguments("(", ")"));
                }
                return new IdentifierExpr(t.getText());
            case KEYWORD:
                if ("true".equals(t.getText()) || "false".equals(t.getText())) {
                    tokens.next();
                    return new PrimitiveExpr(Boolean.valueOf(t.getText()));
                }
                if ("null".equals(t.getText())) {
                    tokens.next();
                    return new PrimitiveExpr(null);
                }
                if ("new".equals(t.getText())) {
                    tokens.next();
                    StringBuilder name = new StringBuilder(expectIdentifier());
                    while (isOp(".")) {
                        tokens.next();
                        name.append('.').append(expectIdentifier());
                    }
                    List<CodeExpr> args = isOp("(") ? arguments("(", ")") : new ArrayList<>();
                    List<CodeExpr> items = isOp("{") ? arguments("{", "}") : new ArrayList<>();
                    return new ObjectCreateExpr(name.toString(), args, items);
                }
                throw error("expression expected");
            case OPERATOR:
                if (isOp("(")) {
                    return parenthesized();
                }
                if (isOp("[")) {
                    return new ObjectCreateExpr(null, new ArrayList<>(), arguments("[", "]"));
                }
                throw error("expression expected");
            default:
                throw error("expression expected");
        }
    }
}
