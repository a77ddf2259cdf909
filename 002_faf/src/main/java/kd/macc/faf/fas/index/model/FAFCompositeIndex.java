/*
 * Models an index defined by a formula over other indexes. It keeps the raw formula, its argument
 * indexes and a set of dependencies. It lazily flattens the formula into one expressed only in
 * elementary indexes, resolving names through the root's map of all indexes. Its aggregate
 * processes are the elementary indexes from getElementaryIndexMap. It reports needing period data
 * when the inherited check does, or when the formula parsed down to base indexes for its system
 * uses an offset function.
 */
package kd.macc.faf.fas.index.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IFormulaProcess;
import kd.macc.faf.formula.FormulaEngine;
import kd.macc.faf.formula.StringFunctionHelper;

public class FAFCompositeIndex extends FAFIndex implements IFormulaProcess {

    private static final long serialVersionUID = 1L;

    // 依赖的所有指标
    private final Set<Object> dependencyIndex = new HashSet<>();
    private String indexformula;

    private List<FAFIndex> indexformulaargs;
    //递归展开为基础指标后的指标公式
    private String flatElementaryIndexFormula;

    public Set<Object> getDependencyIndex() {
        return this.dependencyIndex;
    }

    public void setDependencyIndex(final Set<Object> dependencyIndex) {
        // Merges into the existing set rather than replacing it, so repeated calls accumulate
        // dependencies.
        this.dependencyIndex.addAll(dependencyIndex);
    }

    public FAFCompositeIndex(FAFIndex root, Object pkValue) {
        super(root, pkValue);
    }

    @Override
    public String getIndexformula() {
        return this.indexformula;
    }

    public void setIndexformula(String indexformula) {
        this.indexformula = indexformula;
    }

    @Override
    public List<FAFIndex> getIndexformulaargs() {
        return this.indexformulaargs;
    }

    @Override
    public List<IAggregateProcess> getAllAggregateProcess() {
        // Every value of the elementary index map must be a FAFElementaryIndex, or the cast fails.
        return this.getElementaryIndexMap().values().stream().map(fasIndex -> ((FAFElementaryIndex) fasIndex))
                .collect(Collectors.toList());
    }

    public void setIndexformulaargs(final List<FAFIndex> indexformulaargs) {
        this.indexformulaargs = indexformulaargs;
    }

    @Override
    public String getFlatElementaryIndexFormula() {
        // Cached after the first build; a blank result is not cached and is rebuilt on the next
        // call.
        if (StringUtils.isNotBlank(this.flatElementaryIndexFormula)) {
            return this.flatElementaryIndexFormula;
        }

        this.flatElementaryIndexFormula = this.flatCompositeIndexToElementaryIndexes(this);

        return this.flatElementaryIndexFormula;
    }

    private String flatCompositeIndexToElementaryIndexes(final FAFCompositeIndex compositeIndex) {
        String indexFormula = compositeIndex.getIndexformula();
        final Map<String, FAFIndex> allIndexMap = compositeIndex.getRoot().getAllIndexMap();
        // Names in the formula are resolved against every index under the root, not only this
        // index's own arguments.
        return StringFunctionHelper.getOffsetCalExp(FormulaEngine.parseExpression(indexFormula, allIndexMap));
    }

    @Override
    public boolean needPeriod() {
        boolean needPeriod = super.needPeriod();
        // The formula is only parsed when the inherited check is false, and getSystem must return
        // a DynamicObject carrying an id.
        if (!needPeriod && FormulaEngine.containsOffSetFunction(FormulaEngine.recurseParseToBase(this.indexformula,((DynamicObject)this.getSystem()).getLong("id")))){
            needPeriod = true;
        }
        return needPeriod;
    }
}
