// Stand-in for the Kingdee Cosmic platform's KScript ParserException: a script could not be read (bad token or syntax).
package kd.bos.kscript.parser;

public class ParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }
}
