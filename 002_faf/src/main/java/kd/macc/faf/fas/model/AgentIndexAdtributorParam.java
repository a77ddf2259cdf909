/*
 * Collects the inputs for one attribution run on an agent index: the index, an optional budget
 * index, the attribution type, the dimensions to analyse, and filter values per dimension. Callers
 * fill it through setters and the put methods, then call valid before use. valid rejects
 * incomplete input with a business exception.
 */
package kd.macc.faf.fas.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.AdtributorTypeEnum;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 智能体指标归因分析参数
 */
public class AgentIndexAdtributorParam {

    private FAFIndex fasIndex;
    private FAFIndex budgetFasIndex;
    private AdtributorTypeEnum adtributorType;
    private Map<Long, AdtributorDimension> analysisDims;
    /**
     * Keyed by dimension id; LinkedHashMap keeps filters in the order they were added, and a
     * second put for the same id replaces the earlier value but keeps its original position.
     */
    private Map<Long, AdtributorDimValue> dimFilterValues = new LinkedHashMap<>();

    /**
     * The fas index, the type and a non-empty analysisDims map are always required; both checks
     * raise the same localized message.
     */
    public void valid(){
        if (fasIndex == null
                || adtributorType == null
                || analysisDims == null
                || analysisDims.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("归因分析参数错误，请检查。", "AgentIndexAdtributorParam_0", "macc-faf-business"));
        }
        // The budget index is required only for the BUDGET type; for example, a non-budget run
        // with budgetFasIndex null passes, while a BUDGET run with it null throws.
        if (adtributorType == AdtributorTypeEnum.BUDGET
                && budgetFasIndex == null) {
            throw new KDBizException(ResManager.loadKDString("归因分析参数错误，请检查。", "AgentIndexAdtributorParam_0", "macc-faf-business"));
        }
    }

    public void putDimFilterValue(Long dimId, AdtributorDimValue dimValue) {
        dimFilterValues.put(dimId, dimValue);
    }

    public void putAllDimFilterValue(Map<Long, AdtributorDimValue> dimValues) {
        dimFilterValues.putAll(dimValues);
    }

    public FAFIndex getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(FAFIndex fasIndex) {
        this.fasIndex = fasIndex;
    }

    public FAFIndex getBudgetFasIndex() {
        return budgetFasIndex;
    }

    public void setBudgetFasIndex(FAFIndex budgetFasIndex) {
        this.budgetFasIndex = budgetFasIndex;
    }

    public AdtributorTypeEnum getAdtributorType() {
        return adtributorType;
    }

    public void setAdtributorType(AdtributorTypeEnum adtributorType) {
        this.adtributorType = adtributorType;
    }

    public Map<Long, AdtributorDimension> getAnalysisDims() {
        return analysisDims;
    }

    public void setAnalysisDims(Map<Long, AdtributorDimension> analysisDims) {
        this.analysisDims = analysisDims;
    }

    public Map<Long, AdtributorDimValue> getDimFilterValues() {
        return dimFilterValues;
    }

    /**
     * Replaces the map instance rather than copying entries, so later put calls write into the map
     * the caller passed in.
     */
    public void setDimFilterValues(Map<Long, AdtributorDimValue> dimFilterValues) {
        this.dimFilterValues = dimFilterValues;
    }
}
