package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 按源维度值查询维度映射关系的结果（一个模型一条）
 */
public class FAFMappingDimensionQResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 模型ID
     */
    private final Long modelId;

    /**
     * 是否找到对应的目标维度映射关系
     */
    private final boolean success;

    /**
     * 结果说明
     */
    private final String message;

    /**
     * 源维度
     */
    private List<FAFMappingDimensionDTO> sourceDimensionDTOs;

    /**
     * 目标维度
     */
    private List<FAFMappingDimensionDTO> targetDimensionDTOs;

    /**
     * 源维度值: key 为源维度编码（未传值的维度已填默认值）
     */
    private Map<String, Object> sourceDimensionDataMap;

    /**
     * 目标维度值: key 为目标维度编码；映射关系不存在时为空
     */
    private Map<String, Object> targetDimensionDataMap;

    public FAFMappingDimensionQResultDTO(Long modelId, boolean success, String message) {
        this.modelId = modelId;
        this.success = success;
        this.message = message;
    }

    public Long getModelId() {
        return modelId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<FAFMappingDimensionDTO> getSourceDimensionDTOs() {
        return sourceDimensionDTOs;
    }

    public void setSourceDimensionDTOs(List<FAFMappingDimensionDTO> sourceDimensionDTOs) {
        this.sourceDimensionDTOs = sourceDimensionDTOs;
    }

    public List<FAFMappingDimensionDTO> getTargetDimensionDTOs() {
        return targetDimensionDTOs;
    }

    public void setTargetDimensionDTOs(List<FAFMappingDimensionDTO> targetDimensionDTOs) {
        this.targetDimensionDTOs = targetDimensionDTOs;
    }

    public Map<String, Object> getSourceDimensionDataMap() {
        return sourceDimensionDataMap;
    }

    public void setSourceDimensionDataMap(Map<String, Object> sourceDimensionDataMap) {
        this.sourceDimensionDataMap = sourceDimensionDataMap;
    }

    public Map<String, Object> getTargetDimensionDataMap() {
        return targetDimensionDataMap;
    }

    public void setTargetDimensionDataMap(Map<String, Object> targetDimensionDataMap) {
        this.targetDimensionDataMap = targetDimensionDataMap;
    }
}
