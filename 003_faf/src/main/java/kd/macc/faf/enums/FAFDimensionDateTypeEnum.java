/*
 * Data types of time dimensions: DATETIME coded "0" and DATE coded "1", with the field name
 * "datetype" and a lookup by code.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 时间维度数据类型枚举
 *
 */
public enum FAFDimensionDateTypeEnum implements FAFCodeEnum{

    DATETIME("0"), DATE("1"),;

    public static final String dateType = "datetype";

    private final String code;

    private FAFDimensionDateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Exact match on the code; a null or unknown code throws a localized KDBizException.
     */
    public static FAFDimensionDateTypeEnum getEnum(String code) {
        for (FAFDimensionDateTypeEnum value : FAFDimensionDateTypeEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("未定义的时间类型。", "FAFDimensionDateTypeEnum_0", "macc-faf-common"));
    }
}
