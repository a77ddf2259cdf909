// Stand-in for the Kingdee Cosmic platform's KScript Token: one word, literal or operator of a script with its position.
package kd.bos.kscript.parser;

public class Token {

    public enum Type {
        IDENTIFIER, KEYWORD, NUMBER, STRING, OPERATOR, EOF
    }

    private final Type type;
    private final String text;
    private final Object value;
    private final int position;

    public Token(Type type, String text, Object value, int position) {
        this.type = type;
        this.text = text;
        this.value = value;
        this.position = position;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /** the literal value of a NUMBER or STRING token */
    public Object getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }

    public boolean is(Type type, String text) {
        return this.type == type && this.text.equals(text);
    }

    @Override
    public String toString() {
        return type + "(" + text + ")@" + position;
    }
}
