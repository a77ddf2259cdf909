package kd.macc.faf.fas.enums;

import kd.macc.faf.enums.FAFCodeEnum;

/**
 * 指标类别：基础指标、复合指标（pa_fasindex.category）
 */
public enum FAFIndexCategoryEnum implements FAFCodeEnum {
    ELEMENTARY("0"), COMPOSITE("1");

    private final String code;

    FAFIndexCategoryEnum(String code) {
        this.code = code;
    }

    public static FAFIndexCategoryEnum getEnum(String code) {
        for (FAFIndexCategoryEnum value : FAFIndexCategoryEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getCode() {
        return code;
    }
}
