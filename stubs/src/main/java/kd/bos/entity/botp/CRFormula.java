// Stand-in for the Kingdee Cosmic platform's CRFormula: a formula as saved in JSON (expression, its description and translation).
package kd.bos.entity.botp;

public class CRFormula {

    private String expression;
    private String exprDesc;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
