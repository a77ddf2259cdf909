package kd.macc.faf.fas.formula;

/**
 * 公式解析错误（公式为空、语法或语义不对）
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
