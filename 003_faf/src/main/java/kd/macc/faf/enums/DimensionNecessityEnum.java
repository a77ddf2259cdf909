package kd.macc.faf.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 分析模型维度的必要性（pa_analysismodel 维度分录 necessity_dim）
 * 组织、期间为必选维度，科目为可选的固定维度；其他维度不填（' '）
 */
public enum DimensionNecessityEnum implements FAFCodeEnum {

    ORG("0"),//组织
    PERIOD("1"),//期间
    ACCOUNT("2");//科目

    public static final String fieldName = "necessity_dim";

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    /**
     * @param code necessity_dim 的值
     * @return 对应的必要性；空值（非固定维度）返回 null
     */
    public static DimensionNecessityEnum getEnum(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (DimensionNecessityEnum value : DimensionNecessityEnum.values()) {
            if (value.code.equals(code.trim())) {
                return value;
            }
        }
        throw new KDBizException("not find this code: " + code);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }
}
