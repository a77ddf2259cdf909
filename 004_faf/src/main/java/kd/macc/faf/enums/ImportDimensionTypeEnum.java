package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/** The data types of an accounting dimension type (ai_asstacttype.datatype) when it is imported as a dimension. */
public enum ImportDimensionTypeEnum {

    BASE_DATA("1"),// 基础资料
    ASSISTANT_DATA("2"),// 辅助资料
    AMOUNT("3"),// 金额
    TEXT("4"),// 文本
    QUANTITY("5"),// 数量
    BOOL("6");// 布尔

    private final String code;

    ImportDimensionTypeEnum(String code) {
        this.code = code;
    }

    public static ImportDimensionTypeEnum getEnumByCode(String code) {
        for (ImportDimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new KDBizException("not exit ImportDimensionTypeEnum by " + code);
    }

    public String getCode() {
        return code;
    }
}
