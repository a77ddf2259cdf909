package kd.macc.faf.formula.node;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.macc.faf.formula.visitor.ExpressionVisitor;

/**
 * 公式语法树节点；toString 给出可再解析、可交给公式引擎计算的公式文本
 */
public abstract class ExpressionNode {

    /**
     * 让访问者处理本节点
     *
     * @return 访问者给出的（可能是新建的）节点
     */
    public abstract ExpressionNode accept(ExpressionVisitor visitor);

    /**
     * @return 本节点及其下所有满足条件的节点
     */
    public Set<ExpressionNode> getNodesByFilter(Predicate<ExpressionNode> filter) {
        Set<ExpressionNode> result = new LinkedHashSet<>();
        collect(filter, result);
        return result;
    }

    private void collect(Predicate<ExpressionNode> filter, Set<ExpressionNode> result) {
        if (filter.test(this)) {
            result.add(this);
        }
        for (ExpressionNode child : children()) {
            if (child != null) {
                child.collect(filter, result);
            }
        }
    }

    protected List<ExpressionNode> children() {
        return Collections.emptyList();
    }
}
