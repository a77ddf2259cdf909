/*
 * Adds a dimension id to an algorithm influence result so each influence can be matched to the
 * dimension it measures.
 */
package kd.macc.faf.fas.model;

import kd.macc.faf.algorithm.adtributor.Influence;

/**
 * 维度的影响程度结果
 * 包括结果信息
 */
public class DimensionInfluence extends Influence {

    /**
     * 维度id
     */
    private Long dimId;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }
}
