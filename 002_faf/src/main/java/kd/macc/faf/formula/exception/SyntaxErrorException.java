package kd.macc.faf.formula.exception;

/**
 * 公式语法错误：词法或语法不合法，带出错的行、列（从1起，0表示未知）
 */
public class SyntaxErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SyntaxErrorException(int line, int column, String message) {
        super(line > 0 ? message + " (line " + line + ", column " + column + ")" : message);
    }
}
