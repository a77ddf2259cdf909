/*
 * Dimension data types, each carrying a code and a separate type number; PERIOD shares type 1 with
 * DATABASE. The two lookups differ on code 4: getEnum folds it into DATABASE, while getCode
 * returns PERIOD. Both give NOTHING for unknown numbers or non-numeric strings. readData turns a
 * value, or a DynamicObject's primary key, into a string.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据维度类型
 * 
 */
public enum DimensionTypeEnum {

    DATABASE(1, 1), ASSISTANTDATA(2, 2), OTHER(3, 3), DENUMS(6, 6), PERIOD(4, 1), DATE(5, 4), NOTHING(0,0);

    private final int code;

    private final int type;

    private DimensionTypeEnum(int code, int type) {
        this.code = code;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }

    /**
     * Null gives null, and any other unmatched number, such as 0 or 7, gives NOTHING, so code 4
     * never yields PERIOD here.
     */
    public static DimensionTypeEnum getEnum(Integer code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
            case 4:
                return DimensionTypeEnum.DATABASE;
            case 2:
                return DimensionTypeEnum.ASSISTANTDATA;
            case 3:
                return DimensionTypeEnum.OTHER;
            case 5:
                return DimensionTypeEnum.DATE;
            case 6:
                return DimensionTypeEnum.DENUMS;
            default:
                return DimensionTypeEnum.NOTHING;
        }
    }

    /**
     * This overload keeps PERIOD for 4 and is reached only through the public String overload.
     */
    private static DimensionTypeEnum getCode(Integer code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
                return DimensionTypeEnum.DATABASE;
            case 2:
                return DimensionTypeEnum.ASSISTANTDATA;
            case 3:
                return DimensionTypeEnum.OTHER;
            case 4:
                return DimensionTypeEnum.PERIOD;
            case 5:
                return DimensionTypeEnum.DATE;
            case 6:
                return DimensionTypeEnum.DENUMS;
            default:
                return DimensionTypeEnum.NOTHING;
        }
    }

    public static DimensionTypeEnum getEnum(String code) {
        // isNumeric rejects null, empty and signed strings, so "-1" gives NOTHING; a digit string
        // beyond int range makes Integer.valueOf throw NumberFormatException.
        if (!StringUtils.isNumeric(code)) {
            return DimensionTypeEnum.NOTHING;
        }
        return getEnum(Integer.valueOf(code));
    }

    public static DimensionTypeEnum getCode(String code) {
        if (!StringUtils.isNumeric(code)) {
            return DimensionTypeEnum.NOTHING;
        }
        return getCode(Integer.valueOf(code));
    }

    public String readData(Object data) {
        // A DynamicObject is reduced to its primary key, and null becomes "null" through
        // String.valueOf.
        Object value = (data instanceof DynamicObject ? ((DynamicObject)data).getPkValue() : data);
        return String.valueOf(value);
    }
}
