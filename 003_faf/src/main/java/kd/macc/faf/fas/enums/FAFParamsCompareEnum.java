/*
 * Pairs each parameter comparison mode with a stored id and a short code. getEnum resolves the
 * code, and getId returns the id for the chosen mode.
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFParamsCompareEnum implements FAFCodeEnum {
    // 9 等于 符合条件
    COMPARE_IN_9("0", "9"),
    // 0  在属于 符合条件
    COMPARE_IN_0("4Z3SFO6G5L3R", "0"),
    COMPARE_NOT_IN_2("4Z3T/=16TQHH", "2"),
    // 1、在日期之间 下期日期/月份属期、本期日期 后且上期日期/月份属期、本期日期之前  符合条件
    COMPARE_DATE_BETWEEN_AND_1("4Z3TETV6CTNU", "1"),
    // A、匹配    等于 符合条件
    COMPARE_MATCHING_A("4Z3T/U4CVCS4", "A");
    private final String id;
    private final String code;

    FAFParamsCompareEnum(String id, String code) {
        this.id = id;
        this.code = code;
    }

    /**
     * Matches on code, not id. COMPARE_IN_9 has id "0", which is the same string as COMPARE_IN_0's
     * code, so getEnum("0") returns COMPARE_IN_0. Passing any id where a code is expected throws.
     */
    public static FAFParamsCompareEnum getEnum(String code) {
        for (FAFParamsCompareEnum value : FAFParamsCompareEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("不支持的参数比较方式", "FAFParamsCompareEnum_0",
                "macc-faf-common"));
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }
}
