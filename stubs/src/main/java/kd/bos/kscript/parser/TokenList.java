// Stand-in for the Kingdee Cosmic platform's KScript TokenList: all tokens of a script with a read position.
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.List;

public class TokenList {

    private final List<Token> tokens = new ArrayList<>();
    private final String source;
    private int index;

    public TokenList(Lexer lexer) {
        this.source = lexer.getSource();
        Token t;
        while ((t = lexer.nextToken()) != null) {
            tokens.add(t);
        }
    }

    public String getSource() {
        return source;
    }

    public Token peek() {
        return peek(0);
    }

    public Token peek(int offset) {
        return tokens.get(Math.min(index + offset, tokens.size() - 1));
    }

    public Token next() {
        Token t = peek();
        if (index < tokens.size() - 1) {
            index++;
        }
        return t;
    }

    public int mark() {
        return index;
    }

    public void reset(int mark) {
        this.index = mark;
    }

    public int size() {
        return tokens.size();
    }
}
