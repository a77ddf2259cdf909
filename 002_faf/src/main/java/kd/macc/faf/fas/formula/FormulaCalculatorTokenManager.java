package kd.macc.faf.fas.formula;

import java.io.IOException;

import kd.macc.faf.formula.exception.SyntaxErrorException;
import kd.macc.faf.formula.parse.Lexer;

/**
 * 公式词法分析：读完字符流后按公式引擎的 Lexer 切出词法单元，标成下面的种类（指标编码和函数名都是 IDENTIFIER）；
 * 不认识的字符抛出 Error（词法错误）
 */
public class FormulaCalculatorTokenManager {

    public static final int EOF = 0;
    public static final int NUMBER = 1;
    public static final int IDENTIFIER = 2;
    public static final int PLUS = 3;
    public static final int MINUS = 4;
    public static final int MULTIPLY = 5;
    public static final int DIVIDE = 6;
    public static final int LPAREN = 7;
    public static final int RPAREN = 8;
    public static final int COMMA = 9;

    public SimpleCharStream input_stream;

    private Lexer lexer;

    public FormulaCalculatorTokenManager(SimpleCharStream stream) {
        this.input_stream = stream;
    }

    public Token getNextToken() {
        if (lexer == null) {
            StringBuilder text = new StringBuilder();
            try {
                while (true) {
                    text.append(input_stream.readChar());
                }
            } catch (IOException end) {
                lexer = new Lexer(text.toString());
            }
        }
        kd.macc.faf.formula.parse.Token token;
        try {
            token = lexer.nextToken();
        } catch (SyntaxErrorException e) {
            throw new Error("Lexical error: " + e.getMessage(), e);
        }
        if (token == null) {
            return new Token(EOF, "", 0, 0);
        }
        return new Token(kindOf(token), token.getValue(), token.getLine(), token.getColumn());
    }

    private static int kindOf(kd.macc.faf.formula.parse.Token token) {
        switch (token.getType()) {
            case NUMBER:
                return NUMBER;
            case VARIABLE:
            case FUNCTION:
                return IDENTIFIER;
            case OPERATOR:
                return PLUS + "+-*/".indexOf(token.getValue());
            case LEFT_PAREN:
                return LPAREN;
            case RIGHT_PAREN:
                return RPAREN;
            default:
                return COMMA;
        }
    }
}
