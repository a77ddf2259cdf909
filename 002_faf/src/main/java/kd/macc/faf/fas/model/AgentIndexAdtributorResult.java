/*
 * Carries the outcome of an attribution run: a result code, a message, a list of dimension
 * influences and a list of per-value detail results. One constructor takes the code and message
 * directly. The other derives the code from whether any detail results exist.
 */
package kd.macc.faf.fas.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.enums.AdtributorResultCode;

public class AgentIndexAdtributorResult {

    /**
     * 结果code
     */
    private AdtributorResultCode resultCode;

    /**
     * 结果信息
     */
    private String resultMsg;

    /**
     * 维度影响程度列表
     */
    private List<DimensionInfluence> dimensionInfluences = new ArrayList<>(0);

    /**
     * 维度明细结果列表
     */
    private List<DimensionDetailResult> dimensionDetailResults = new ArrayList<>(0);

    /**
     * Both lists keep their initial empty lists, so the getters return empty lists rather than
     * null for a result built this way.
     */
    public AgentIndexAdtributorResult(AdtributorResultCode resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    /**
     * The code depends only on the detail list: when CollectionUtils.isEmpty reports it empty, the
     * code is NO_CHANGE and the message says no index change was detected; otherwise it is SUCCESS
     * and resultMsg stays null. Non-empty influences with empty details therefore still give
     * NO_CHANGE.
     */
    public AgentIndexAdtributorResult(List<DimensionInfluence> dimensionInfluences,
                                      List<DimensionDetailResult> dimensionDetailResults) {
        this.dimensionInfluences = dimensionInfluences;
        this.dimensionDetailResults = dimensionDetailResults;
        if (CollectionUtils.isEmpty(dimensionDetailResults)) {
            this.resultCode = AdtributorResultCode.NO_CHANGE;
            this.resultMsg = ResManager.loadKDString("由于未检测到指标变化，而归因分析需要基于指标变动才能进行，所以目前无法为您开展维度归因分析。", "AgentIndexAdtributorResult_0", "macc-faf-business");
        } else {
            this.resultCode = AdtributorResultCode.SUCCESS;
        }
    }

    /**
     * 结果code
     */
    public AdtributorResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(AdtributorResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * 结果信息
     */
    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    /**
     * 维度影响程度列表
     */
    public List<DimensionInfluence> getDimensionInfluences() {
        return dimensionInfluences;
    }

    public void setDimensionInfluences(List<DimensionInfluence> dimensionInfluences) {
        this.dimensionInfluences = dimensionInfluences;
    }

    /**
     * 维度明细结果列表
     */
    public List<DimensionDetailResult> getDimensionDetailResults() {
        return dimensionDetailResults;
    }

    public void setDimensionDetailResults(List<DimensionDetailResult> dimensionDetailResults) {
        this.dimensionDetailResults = dimensionDetailResults;
    }
}
