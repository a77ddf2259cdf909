/*
 * Sources of derived indexes: SYSTEM_CALC coded "0" and FASINDEX coded "1", with a lookup by code.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 推导指标来源枚举
 * 
 */
public enum DeriveIndexFetchTypeEnum {
    SYSTEM_CALC("0"), FASINDEX("1");

    private final String code;

    private DeriveIndexFetchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
    
    /**
     * Exact match on code; a null or unknown code throws KDBizException.
     */
    public static DeriveIndexFetchTypeEnum getEnumByCode(final String code) {
        for (DeriveIndexFetchTypeEnum item : DeriveIndexFetchTypeEnum.values()) {
            if (item.getCode().equals(code)) {
                return item;
            }
        }
        throw new KDBizException("not exit DeriveIndexFetchTypeEnum by " + code);
    }

}
