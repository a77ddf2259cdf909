// Stand-in for the Kingdee Cosmic platform's KScript Lexer: splits a script into tokens (skips blanks and // or /* */ comments).
package kd.bos.kscript.parser;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Lexer {

    static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("var", "if", "else", "for", "while", "do", "switch",
            "case", "default", "break", "continue", "return", "new", "true", "false", "null"));

    private static final String[] OPERATORS = {"===", "!==", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=",
            "*=", "/=", "%=", "=>", "+", "-", "*", "/", "%", "<", ">", "=", "!", "?", ":", ".", ",", ";", "(", ")", "[",
            "]", "{", "}"};

    private final String source;
    private int pos;
    private boolean ended;

    public Lexer(String source) {
        this.source = source == null ? "" : source;
    }

    public String getSource() {
        return source;
    }

    /** The next token; an EOF token at the end, then null. */
    public Token nextToken() {
        if (ended) {
            return null;
        }
        skipBlanks();
        int n = source.length();
        if (pos >= n) {
            ended = true;
            return new Token(Token.Type.EOF, "", null, n);
        }
        char c = source.charAt(pos);
        int start = pos;
        if (Character.isDigit(c) || (c == '.' && pos + 1 < n && Character.isDigit(source.charAt(pos + 1)))) {
            while (pos < n && Character.isDigit(source.charAt(pos))) {
                pos++;
            }
            boolean decimal = false;
            if (pos + 1 < n && source.charAt(pos) == '.' && Character.isDigit(source.charAt(pos + 1))) {
                decimal = true;
                pos++;
                while (pos < n && Character.isDigit(source.charAt(pos))) {
                    pos++;
                }
            }
            String text = source.substring(start, pos);
            if (pos < n && (source.charAt(pos) == 'L' || source.charAt(pos) == 'l') && !decimal) {
                pos++;
                return new Token(Token.Type.NUMBER, text, Long.parseLong(text), start);
            }
            Object value;
            if (decimal) {
                value = new BigDecimal(text);
            } else {
                BigDecimal big = new BigDecimal(text);
                if (big.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                    value = big.intValue();
                } else if (big.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                    value = big.longValue();
                } else {
                    value = big;
                }
            }
            return new Token(Token.Type.NUMBER, text, value, start);
        }
        if (c == '"' || c == '\'') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= n) {
                    throw new ParserException("unclosed string at " + start);
                }
                char d = source.charAt(pos++);
                if (d == c) {
                    break;
                }
                if (d == '\\' && pos < n) {
                    char e = source.charAt(pos++);
                    switch (e) {
                        case 'n':
                            sb.append('\n');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        default:
                            sb.append(e);
                    }
                } else {
                    sb.append(d);
                }
            }
            return new Token(Token.Type.STRING, source.substring(start, pos), sb.toString(), start);
        }
        if (Character.isLetter(c) || c == '_' || c == '$') {
            while (pos < n && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_' || source.charAt(pos) == '$')) {
                pos++;
            }
            String word = source.substring(start, pos);
            return new Token(KEYWORDS.contains(word) ? Token.Type.KEYWORD : Token.Type.IDENTIFIER, word, null, start);
        }
        for (String op : OPERATORS) {
            if (source.startsWith(op, pos)) {
                pos += op.length();
                return new Token(Token.Type.OPERATOR, op, null, start);
            }
        }
        throw new ParserException("unexpected character '" + c + "' at " + pos);
    }

    private void skipBlanks() {
        int n = source.length();
        while (pos < n) {
            char c = source.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (source.startsWith("//", pos)) {
                while (pos < n && source.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (source.startsWith("/*", pos)) {
                int end = source.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw new ParserException("unclosed comment at " + pos);
                }
                pos = end + 2;
            } else {
                return;
            }
        }
    }
}
