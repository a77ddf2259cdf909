package kd.macc.faf.formula.parse;

import kd.macc.faf.formula.exception.SyntaxErrorException;

/**
 * 公式词法分析：把公式切成数字、变量（指标编码）、函数名、运算符、括号和逗号，空白被跳过。
 * 变量以字母或下划线开头，由字母、数字、下划线组成；其后（可隔空白）紧跟左括号的是函数名。
 */
public class Lexer {

    private final String input;
    private int pos;
    private int line = 1;
    private int lineStart;

    public Lexer(String input) {
        this.input = input == null ? "" : input;
    }

    /**
     * @return 下一个词法单元，公式结束时为 null
     * @throws SyntaxErrorException 遇到不认识的字符
     */
    public Token nextToken() {
        skipWhitespace();
        if (pos >= input.length()) {
            return null;
        }
        int start = pos;
        int column = pos - lineStart + 1;
        char c = input.charAt(pos);
        if (Character.isDigit(c) || (c == '.' && pos + 1 < input.length() && Character.isDigit(input.charAt(pos + 1)))) {
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
                pos++;
            }
            if (pos < input.length() && input.charAt(pos) == '.') {
                pos++;
                while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
                    pos++;
                }
            }
            return new Token(TokenType.NUMBER, input.substring(start, pos), line, column);
        }
        if (Character.isLetter(c) || c == '_') {
            while (pos < input.length() && (Character.isLetterOrDigit(input.charAt(pos)) || input.charAt(pos) == '_')) {
                pos++;
            }
            String name = input.substring(start, pos);
            int next = pos;
            while (next < input.length() && Character.isWhitespace(input.charAt(next))) {
                next++;
            }
            boolean function = next < input.length() && input.charAt(next) == '(';
            return new Token(function ? TokenType.FUNCTION : TokenType.VARIABLE, name, line, column);
        }
        pos++;
        switch (c) {
            case '+':
            case '-':
            case '*':
            case '/':
                return new Token(TokenType.OPERATOR, String.valueOf(c), line, column);
            case '(':
                return new Token(TokenType.LEFT_PAREN, "(", line, column);
            case ')':
                return new Token(TokenType.RIGHT_PAREN, ")", line, column);
            case ',':
                return new Token(TokenType.COMMA, ",", line, column);
            default:
                throw new SyntaxErrorException(line, column, "Unexpected character: '" + c + "'");
        }
    }

    private void skipWhitespace() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            if (input.charAt(pos) == '\n') {
                line++;
                lineStart = pos + 1;
            }
            pos++;
        }
    }
}
