package kd.macc.faf.fas.enums;

import kd.macc.faf.enums.FAFCodeEnum;

/**
 * 分析指标的计量类型（字段 unitcategory）：金额（单位取币种 bd_currency）、数量（取计量单位 bd_measureunits）、
 * 数值（无单位）。编码按界面下拉顺序取 0/1/2。
 */
public enum FAFIndexUnitEnum implements FAFCodeEnum {
    UNIT_MONEY("0"), UNIT_QUANTITY("1"), UNIT_NUMERICAL("2");

    private final String code;

    FAFIndexUnitEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
