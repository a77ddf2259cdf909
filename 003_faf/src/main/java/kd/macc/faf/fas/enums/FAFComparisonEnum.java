/*
 * Maps each comparison-value code to a field-name token, a localized caption and the base
 * comparison kinds it needs. Callers resolve a code with getEnum, then ask the constant for
 * getMetaEnum, which gives the single NONE, YOY or QOQ kind it belongs to. They can also ask for
 * getBaseComparisonTypeSet, which lists every kind whose values must be present to compute it.
 * getCaption works the other way, from a field-name token back to a caption. Unknown codes raise a
 * KDBizException, and unknown tokens yield null.
 */
package kd.macc.faf.fas.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFComparisonEnum implements FAFCodeEnum {
    C_00("00", "_c00_"),
    C_05("05", "_c05_"),
    C_01("01", "_c01_"),
    C_02("02", "_c02_"),
    C_06("06", "_c06_"),
    C_03("03", "_c03_"),
    C_04("04", "_c04_");

    private final String code;
    private final String fieldName;

    FAFComparisonEnum(String code, String fieldName) {
        this.code = code;
        this.fieldName = fieldName;
    }

    /**
     * Scans all seven constants and needs an exact equals match, so "1" does not find "01". A null
     * code matches nothing and ends in the exception.
     */
    public static FAFComparisonEnum getEnum(String code) {
        for (FAFComparisonEnum value : FAFComparisonEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("非法参数：不存在的值类型。", "FAFComparisonEnum_0",
                "macc-faf-common"));
    }

    public static String getFieldName(String code) {
        FAFComparisonEnum anEnum = FAFComparisonEnum.getEnum(code);
        return anEnum.getFiledName();
    }

    /**
     * Example: the token "_c00_" returns indexName unchanged, "_c01_" returns the year-on-year
     * growth-rate caption, and any unknown token returns null. The C_00 check runs first because
     * the loop would otherwise return the generic raw-value caption instead of the index name.
     */
    public static String getCaption(String indexName, String fieldName){
        if(C_00.getFiledName().equals(fieldName)){
            return indexName;
        }
        for (FAFComparisonEnum value : FAFComparisonEnum.values()) {
            if (value.getFiledName().equals(fieldName)) {
                return value.getDescription();
            }
        }
        return null;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * C_05, C_01 and C_02 fall into the YOY group, and C_03, C_04 and C_06 into the QOQ group.
     * Every constant has its own case, so no current constant reaches the default branch.
     */
    public FAFComparisonMetaEnum getMetaEnum(){
       switch (this) {
           case C_00://原值 [None]
               return FAFComparisonMetaEnum.NONE;
           case C_05://同比值 [YOY].
           case C_01://同比增长率 [YOY].
           case C_02://同比增长额 [YOY].
               return FAFComparisonMetaEnum.YOY;
           case C_03://环比增长率 [QOQ].
           case C_04://环比增长额 [QOQ].
           case C_06://环比值 [QOQ].
               return FAFComparisonMetaEnum.QOQ;
           default:
               return FAFComparisonMetaEnum.NONE;
       }
    }

    /**
     * Growth rates and growth amounts list NONE together with their prior kind, so C_01 yields
     * [NONE, YOY] and C_03 yields [NONE, QOQ]. C_05 and C_06 drop out of the switch and get only
     * their meta kind, [YOY] or [QOQ]. The returned lists come from Arrays.asList or
     * Collections.singletonList and cannot be resized.
     */
    public List<FAFComparisonMetaEnum> getBaseComparisonTypeSet() {
        switch (this) {
            case C_00:
                return Collections.singletonList(FAFComparisonMetaEnum.NONE);
            case C_01:
            case C_02:
                return Arrays.asList(FAFComparisonMetaEnum.NONE, FAFComparisonMetaEnum.YOY);
            case C_03:
            case C_04:
                return Arrays.asList(FAFComparisonMetaEnum.NONE, FAFComparisonMetaEnum.QOQ);
        }
        //     默认 计算【同比】 或 【环比】类型
        return Collections.singletonList(getMetaEnum());
    }


    /**
     * 已弃用，仅供兼容旧场景，请不要在新的地方中使用此字段作为唯一标识。
     *
     * @return _c00_、_c01_、_c02_、_c03_、_c04_、_c05_、_c06_
     */
    @Deprecated
    public String getFiledName() {
        return fieldName;
    }

    /**
     * Returns the same token as getFiledName through the FAFCodeEnum interface.
     */
    @Override
    public String getFieldName() {
        return this.getFiledName();
    }

    /**
     * 是否需要普通指标与"对比值"关联
     */
    public boolean needLinkMap(){
        // Returns the negation of C_00.eq(this), so the raw-value constant is the case that yields
        // false.
        return !C_00.eq(this);
    }

    /**
     * C_05 and C_06 use resource keys _7 and _8. The default branch, reached only by C_00, uses
     * key _5 for the raw-value caption.
     */
    public String getDescription() {
        switch (this) {
            case C_01://同比增长率
                return ResManager.loadKDString("同比增长率", "FAFComparisonEnum_1", "macc-faf-common");
            case C_02://同比增长额
                return ResManager.loadKDString("同比增长额", "FAFComparisonEnum_2", "macc-faf-common");
            case C_03://环比增长率
                return ResManager.loadKDString("环比增长率", "FAFComparisonEnum_3", "macc-faf-common");
            case C_04://环比增长额
                return ResManager.loadKDString("环比增长额", "FAFComparisonEnum_4", "macc-faf-common");
            case C_05://同比值
                return ResManager.loadKDString("同比值", "FAFComparisonEnum_7", "macc-faf-common");
            case C_06://环比值
                return ResManager.loadKDString("环比值", "FAFComparisonEnum_8", "macc-faf-common");
            default://原始值
                return ResManager.loadKDString("原值", "FAFComparisonEnum_5", "macc-faf-common");
        }
    }

}
