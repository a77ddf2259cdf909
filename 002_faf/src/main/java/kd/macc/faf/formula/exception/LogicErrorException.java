package kd.macc.faf.formula.exception;

/**
 * 公式语义错误：语法正确但不能成立（如不支持的函数、参数个数不对），带出错的行、列（从1起，0表示未知）
 */
public class LogicErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LogicErrorException(int line, int column, String message) {
        super(line > 0 ? message + " (line " + line + ", column " + column + ")" : message);
    }
}
