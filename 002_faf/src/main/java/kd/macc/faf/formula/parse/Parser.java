package kd.macc.faf.formula.parse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.macc.faf.formula.FunctionRegistry;
import kd.macc.faf.formula.exception.LogicErrorException;
import kd.macc.faf.formula.exception.SyntaxErrorException;
import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.FunctionNode;
import kd.macc.faf.formula.node.OperatorNode;
import kd.macc.faf.formula.node.VariableNode;

/**
 * 公式语法分析（递归下降），得到语法树：
 * <pre>
 * expression := term (('+' | '-') term)*
 * term       := factor (('*' | '/') factor)*
 * factor     := ('+' | '-') factor | NUMBER | VARIABLE | FUNCTION '(' [expression (',' expression)*] ')' | '(' expression ')'
 * </pre>
 * 负号作用于常量时得到负常量，作用于其它子式时得到 0 - 子式。
 */
public class Parser {

    private final Lexer lexer;
    private Token current;

    public Parser(Lexer lexer) {
        this.lexer = lexer;
    }

    /**
     * @return 语法树；空公式为 null
     * @throws SyntaxErrorException 语法错误
     * @throws LogicErrorException  不支持的函数或参数不对
     */
    public ExpressionNode parse() {
        current = lexer.nextToken();
        if (current == null) {
            return null;
        }
        ExpressionNode node = expression();
        if (current != null) {
            throw unexpected();
        }
        return node;
    }

    private ExpressionNode expression() {
        ExpressionNode node = term();
        while (isOperator("+") || isOperator("-")) {
            String operator = advance().getValue();
            node = new OperatorNode(operator, node, term());
        }
        return node;
    }

    private ExpressionNode term() {
        ExpressionNode node = factor();
        while (isOperator("*") || isOperator("/")) {
            String operator = advance().getValue();
            node = new OperatorNode(operator, node, factor());
        }
        return node;
    }

    private ExpressionNode factor() {
        if (current == null) {
            throw new SyntaxErrorException(0, 0, "Unexpected end of formula");
        }
        if (isOperator("+") || isOperator("-")) {
            boolean negative = "-".equals(advance().getValue());
            ExpressionNode operand = factor();
            if (!negative) {
                return operand;
            }
            if (operand instanceof ConstantNode) {
                return new ConstantNode(((ConstantNode) operand).getValue().negate());
            }
            return new OperatorNode("-", new ConstantNode(BigDecimal.ZERO), operand);
        }
        Token token = advance();
        switch (token.getType()) {
            case NUMBER:
                return new ConstantNode(new BigDecimal(token.getValue()));
            case VARIABLE:
                return new VariableNode(token.getValue());
            case FUNCTION:
                return function(token);
            case LEFT_PAREN:
                ExpressionNode node = expression();
                expect(TokenType.RIGHT_PAREN);
                return node;
            default:
                throw new SyntaxErrorException(token.getLine(), token.getColumn(), "Unexpected token: " + token.getValue());
        }
    }

    private ExpressionNode function(Token name) {
        if (!FunctionRegistry.isSupportedFunction(name.getValue())) {
            throw new LogicErrorException(name.getLine(), name.getColumn(), "Unsupported function: " + name.getValue());
        }
        expect(TokenType.LEFT_PAREN);
        List<ExpressionNode> arguments = new ArrayList<>();
        if (current != null && current.getType() == TokenType.RIGHT_PAREN) {
            advance();
        } else {
            arguments.add(expression());
            while (current != null && current.getType() == TokenType.COMMA) {
                advance();
                arguments.add(expression());
            }
            expect(TokenType.RIGHT_PAREN);
        }
        try {
            FunctionRegistry.getHandler(name.getValue()).validate(arguments);
        } catch (LogicErrorException e) {
            throw new LogicErrorException(name.getLine(), name.getColumn(), e.getMessage());
        }
        return new FunctionNode(name.getValue(), arguments);
    }

    private boolean isOperator(String operator) {
        return current != null && current.getType() == TokenType.OPERATOR && operator.equals(current.getValue());
    }

    private Token advance() {
        Token token = current;
        current = lexer.nextToken();
        return token;
    }

    private void expect(TokenType type) {
        if (current == null || current.getType() != type) {
            throw unexpected();
        }
        advance();
    }

    private SyntaxErrorException unexpected() {
        if (current == null) {
            return new SyntaxErrorException(0, 0, "Unexpected end of formula");
        }
        return new SyntaxErrorException(current.getLine(), current.getColumn(), "Unexpected token: " + current.getValue());
    }
}
