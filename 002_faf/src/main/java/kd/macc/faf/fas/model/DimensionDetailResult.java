/*
 * Extends an algorithm detail result with a dimension id, value and value name, so each result row
 * can be tied back to the business dimension value it describes.
 */
package kd.macc.faf.fas.model;

import kd.macc.faf.algorithm.adtributor.DetailResult;

/**
 * 维度的明细结果
 * 包括结果信息
 */
public class DimensionDetailResult extends DetailResult {

    /**
     * 维度id
     */
    private Long dimId;

    /**
     * 维度值
     */
    private Object dimValue;

    /**
     * 维度值名称
     */
    private String dimValueName;

    /**
     * Copies the six algorithm fields from the given result; with null nothing is copied. The
     * dimension id, value and name are left null in both cases and are set separately afterwards.
     */
    public DimensionDetailResult(DetailResult detailResult) {
        if (detailResult != null) {
            setIndex(detailResult.getIndex());
            setSurprise(detailResult.getSurprise());
            setDiff(detailResult.getDiff());
            setDiffRate(detailResult.getDiffRate());
            setInfluence(detailResult.getInfluence());
            setTotalDiff(detailResult.getTotalDiff());
        }
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }
}
