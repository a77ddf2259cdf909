package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Map;

import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;

/**
 * 维度映射关系中的一个维度（源维度或目标维度）
 */
public class FAFMappingDimensionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度主键
     */
    private Long pkId;

    /**
     * 维度编码
     */
    private String number;

    /**
     * 维度名称
     */
    private String name;

    /**
     * 源维度/目标维度
     */
    private RelationShipMappingDimensionEnum dimensionType;

    /**
     * 维度类型（DimensionTypeEnum 的编码）
     */
    private String type;

    /**
     * 数据源标识（基础资料实体编码）
     */
    private String baseDataSourceNumber;

    /**
     * 维度来源系统
     */
    private ImportSystemSourceTypeEnum importSystemSourceTypeEnum;

    /**
     * 辅助资料类别ID
     */
    private Long assistantDataTypeId;

    /**
     * 枚举维度的值: key 为枚举值, value 为枚举名称
     */
    private Map<String, String> enumMap;

    /**
     * 分录中该维度的字段标识：源维度、目标维度可能是同一维度，故以类别区分，如 sourcedim_dept
     */
    public String getFieldNumber() {
        return dimensionType == null ? number : dimensionType.getCode() + "_" + number;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RelationShipMappingDimensionEnum getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(RelationShipMappingDimensionEnum dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public void setBaseDataSourceNumber(String baseDataSourceNumber) {
        this.baseDataSourceNumber = baseDataSourceNumber;
    }

    public ImportSystemSourceTypeEnum getImportSystemSourceTypeEnum() {
        return importSystemSourceTypeEnum;
    }

    public void setImportSystemSourceTypeEnum(ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        this.importSystemSourceTypeEnum = importSystemSourceTypeEnum;
    }

    public Long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public void setAssistantDataTypeId(Long assistantDataTypeId) {
        this.assistantDataTypeId = assistantDataTypeId;
    }

    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    public void setEnumMap(Map<String, String> enumMap) {
        this.enumMap = enumMap;
    }
}
