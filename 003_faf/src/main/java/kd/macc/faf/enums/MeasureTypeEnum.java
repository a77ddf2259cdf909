package kd.macc.faf.enums;

/**
 * 度量类型（pa_measure.measuretype）
 */
public enum MeasureTypeEnum {

    ORDINARY(1),//原始度量
    CALCULATION(2);//计算度量（由原始度量按期间汇总属性计算）

    private final Integer code;

    MeasureTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * @param code measuretype 的值，如 "1"
     * @return 对应的度量类型，未定义时返回 null
     */
    public static MeasureTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        for (MeasureTypeEnum value : MeasureTypeEnum.values()) {
            if (String.valueOf(value.code).equals(code.trim())) {
                return value;
            }
        }
        return null;
    }
}
