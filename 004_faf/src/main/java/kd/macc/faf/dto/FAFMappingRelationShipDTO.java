package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of a mapping relationship as the mapping-value page edits them: the source and target dimensions (one grid
 * column each) and, per row, the value of each source and each target dimension.
 */
public class FAFMappingRelationShipDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowCount;
    private List<FAFMappingDimensionDTO> sourceDimensionDTOs = new ArrayList<>();
    private List<FAFMappingDimensionDTO> targetDimensionDTOs = new ArrayList<>();
    private List<Map<String, Object>> sourceDimensionDataMapList = new ArrayList<>();
    private List<Map<String, Object>> targetDimensionDataMapList = new ArrayList<>();

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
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

    public List<Map<String, Object>> getSourceDimensionDataMapList() {
        return sourceDimensionDataMapList;
    }

    public void setSourceDimensionDataMapList(List<Map<String, Object>> sourceDimensionDataMapList) {
        this.sourceDimensionDataMapList = sourceDimensionDataMapList;
    }

    public List<Map<String, Object>> getTargetDimensionDataMapList() {
        return targetDimensionDataMapList;
    }

    public void setTargetDimensionDataMapList(List<Map<String, Object>> targetDimensionDataMapList) {
        this.targetDimensionDataMapList = targetDimensionDataMapList;
    }

    /** The grid's field keys: the source dimensions' columns, then the target dimensions' columns. */
    public String[] getAllDimNumbers() {
        List<String> numbers = new ArrayList<>(sourceDimensionDTOs.size() + targetDimensionDTOs.size());
        sourceDimensionDTOs.forEach(d -> numbers.add(d.getFieldNumber()));
        targetDimensionDTOs.forEach(d -> numbers.add(d.getFieldNumber()));
        return numbers.toArray(new String[0]);
    }
}
