package kd.macc.faf.formula.visitor;

import java.util.stream.Collectors;

import kd.macc.faf.formula.node.ConstantNode;
import kd.macc.faf.formula.node.ExpressionNode;
import kd.macc.faf.formula.node.FunctionNode;
import kd.macc.faf.formula.node.OperatorNode;
import kd.macc.faf.formula.node.VariableNode;

/**
 * 语法树改写访问者：每个方法给出改写后的节点。默认：叶子原样返回，运算和函数以改写后的子节点新建，原树不变。
 */
public interface ExpressionVisitor {

    default ExpressionNode visitConstant(ConstantNode node) {
        return node;
    }

    default ExpressionNode visitVariable(VariableNode node) {
        return node;
    }

    default ExpressionNode visitOperator(OperatorNode node) {
        return new OperatorNode(node.getOperator(), node.getLeft().accept(this), node.getRight().accept(this));
    }

    default ExpressionNode visitFunction(FunctionNode node) {
        return new FunctionNode(node.getFunctionName(),
                node.getArguments().stream().map(arg -> arg.accept(this)).collect(Collectors.toList()));
    }
}
