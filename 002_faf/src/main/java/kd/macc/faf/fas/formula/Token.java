package kd.macc.faf.fas.formula;

/**
 * FormulaCalculatorTokenManager 切出的词法单元：种类（见 FormulaCalculatorTokenManager 的常量，0 为结束）、原文、起始行列
 */
public class Token {

    public int kind;
    public String image;
    public int beginLine;
    public int beginColumn;

    public Token(int kind, String image, int beginLine, int beginColumn) {
        this.kind = kind;
        this.image = image;
        this.beginLine = beginLine;
        this.beginColumn = beginColumn;
    }

    @Override
    public String toString() {
        return image;
    }
}
