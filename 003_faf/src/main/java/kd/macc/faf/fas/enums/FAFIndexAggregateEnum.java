/*
 * Maps the single-digit codes "0" to "5" to aggregation kinds for index values, from SUM to LIST.
 */
package kd.macc.faf.fas.enums;

import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFIndexAggregateEnum implements FAFCodeEnum {
    SUM("0"), COUNT("1"), AVERAGE("2"), MAX("3"), MIN("4"),
    LIST("5");

    private final String code;

    FAFIndexAggregateEnum(String code) {
        this.code = code;
    }

    /**
     * Unlike most lookups in this package, this returns null for an unknown or null code instead
     * of throwing, so callers must check the result.
     */
    public static FAFIndexAggregateEnum getEnum(String code) {
        for (FAFIndexAggregateEnum value : FAFIndexAggregateEnum.values()) {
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
