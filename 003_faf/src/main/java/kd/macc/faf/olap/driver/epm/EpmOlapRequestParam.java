package kd.macc.faf.olap.driver.epm;

import kd.macc.faf.olap.driver.OlapRequestParam;

/**
 * EPM 请求参数：预算体系（moduleId）、业务模型和数据集
 */
public class EpmOlapRequestParam extends OlapRequestParam {

    /**
     * 业务模型 id
     */
    private Long modelId;

    /**
     * 数据集 id
     */
    private Long datasetId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }
}
