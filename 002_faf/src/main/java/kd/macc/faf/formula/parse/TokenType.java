package kd.macc.faf.formula.parse;

/**
 * 公式词法单元类型
 */
public enum TokenType {
    /** 数字常量 */
    NUMBER,
    /** 变量（指标编码） */
    VARIABLE,
    /** 函数名（其后紧跟左括号） */
    FUNCTION,
    /** 运算符 + - * / */
    OPERATOR,
    LEFT_PAREN,
    RIGHT_PAREN,
    COMMA
}
