/*
 * Lists the base comparison kinds NONE, YOY and QOQ, each with a lookup code, a field prefix and a
 * localized suffix caption. FAFComparisonEnum.getMetaEnum maps each comparison value onto one of
 * these kinds.
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFComparisonMetaEnum implements FAFCodeEnum {
    NONE("00"),
    // 同比
    YOY("yoy"),
    // 环比
    QOQ("qoq");

    private final String code;

    FAFComparisonMetaEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * NONE takes the default branch and gets the plain "_index_" prefix.
     */
    public String getPrefix() {
        switch (this) {
            case YOY:
                return "_yoy_";
            case QOQ:
                return "_qoq_";
            default:
                return "_index_";
        }
    }

    /**
     * Codes must match exactly ("00", "yoy" or "qoq"), and anything else, null included, throws a
     * KDBizException.
     */
    public static FAFComparisonMetaEnum getEnum(String code) {
        for (FAFComparisonMetaEnum value : FAFComparisonMetaEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("非法参数：不存在的业务类型。", "FAFComparisonMetaEnum_0",
                "macc-faf-common"));
    }

    /**
     * NONE has no suffix and returns an empty string, not a loaded resource.
     */
    public String getDescription() {
        switch (this) {
            case YOY:
                return ResManager.loadKDString("(同比往期)", "FAFComparisonMetaEnum_1",
                        "macc-faf-common");
            case QOQ:
                return ResManager.loadKDString("(环比往期)", "FAFComparisonMetaEnum_2",
                        "macc-faf-common");
            default:
                return "";
        }
    }

}
