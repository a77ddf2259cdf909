package kd.macc.faf.fas.formula;

import java.io.Reader;

/**
 * 公式语法检查（递归下降）：读一个完整的表达式，不要求其后即是结尾；getJj_gen 为已取走的词法单元数，
 * 与公式的词法单元总数相等时说明整条公式都是这个表达式。
 * <pre>
 * expression := term (('+' | '-') term)*
 * term       := factor (('*' | '/') factor)*
 * factor     := ('+' | '-') factor | NUMBER | IDENTIFIER ['(' [expression (',' expression)*] ')'] | '(' expression ')'
 * </pre>
 */
public class FormulaCalculator {

    public FormulaCalculatorTokenManager token_source;

    private Token next;
    private int jj_gen;

    public FormulaCalculator(Reader reader) {
        this.token_source = new FormulaCalculatorTokenManager(new SimpleCharStream(reader, 1, 1));
    }

    /**
     * 读一个表达式
     *
     * @throws ParseException 语法错误
     * @throws Error          词法错误
     */
    public void expression() throws ParseException {
        term();
        while (peek() == FormulaCalculatorTokenManager.PLUS || peek() == FormulaCalculatorTokenManager.MINUS) {
            consume();
            term();
        }
    }

    public int getJj_gen() {
        return jj_gen;
    }

    private void term() throws ParseException {
        factor();
        while (peek() == FormulaCalculatorTokenManager.MULTIPLY || peek() == FormulaCalculatorTokenManager.DIVIDE) {
            consume();
            factor();
        }
    }

    private void factor() throws ParseException {
        switch (peek()) {
            case FormulaCalculatorTokenManager.PLUS:
            case FormulaCalculatorTokenManager.MINUS:
                consume();
                factor();
                return;
            case FormulaCalculatorTokenManager.NUMBER:
                consume();
                return;
            case FormulaCalculatorTokenManager.IDENTIFIER:
                consume();
                if (peek() == FormulaCalculatorTokenManager.LPAREN) {
                    consume();
                    if (peek() != FormulaCalculatorTokenManager.RPAREN) {
                        expression();
                        while (peek() == FormulaCalculatorTokenManager.COMMA) {
                            consume();
                            expression();
                        }
                    }
                    expect(FormulaCalculatorTokenManager.RPAREN);
                }
                return;
            case FormulaCalculatorTokenManager.LPAREN:
                consume();
                expression();
                expect(FormulaCalculatorTokenManager.RPAREN);
                return;
            default:
                throw unexpected();
        }
    }

    private int peek() {
        if (next == null) {
            next = token_source.getNextToken();
        }
        return next.kind;
    }

    private void consume() {
        peek();
        next = null;
        jj_gen++;
    }

    private void expect(int kind) throws ParseException {
        if (peek() != kind) {
            throw unexpected();
        }
        consume();
    }

    private ParseException unexpected() {
        return new ParseException(String.format("Encountered \"%s\" at line %d, column %d.", next.image, next.beginLine, next.beginColumn));
    }
}
