package kd.macc.faf.budget.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 指标预算的明细维度：维度主键、编码、名称、取值类型及其来源（基础资料、辅助资料类别、枚举项）
 */
public class AgentIndexBudgetDTO implements Serializable {
    public static final long serialVersionUID = 1L;

    private Long pkId;
    private String number;
    private String name;
    // 维度取值类型 FAFDimensionTypeEnum
    private String type;
    // 基础资料实体编码
    private String baseDataSourceNumber;
    // 辅助资料类别
    private Long assistantDataTypeId;
    // 枚举值 -> 显示名
    private Map<String, String> enumMap;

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

    /**
     * 预算明细分录中该维度的字段标识（预算目标为 btarget）
     */
    public String getFieldNumber() {
        return number;
    }
}
