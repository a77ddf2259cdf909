package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 维度映射关系中的维度类别：源维度、目标维度
 * code 为维度映射关系（pa_mappingrelationship）上存放该类维度的多选基础资料字段标识
 */
public enum RelationShipMappingDimensionEnum {

    SOURCE("sourcedim"), // 源维度
    TARGET("targetdim"); // 目标维度

    private final String code;

    private RelationShipMappingDimensionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static RelationShipMappingDimensionEnum getEnumByCode(String code) {
        for (RelationShipMappingDimensionEnum value : RelationShipMappingDimensionEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("not exist RelationShipMappingDimensionEnum by " + code);
    }
}
