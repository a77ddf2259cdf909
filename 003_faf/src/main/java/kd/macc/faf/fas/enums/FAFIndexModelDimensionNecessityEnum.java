/*
 * Maps the codes "0" and "1" to ORG and PERIOD. Both constants report the single shared field name
 * necessitydim.
 */
package kd.macc.faf.fas.enums;

import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFIndexModelDimensionNecessityEnum implements FAFCodeEnum {

    ORG("0"),
    PERIOD("1");

    public final static String fieldName = "necessitydim";

    private final String code;

    FAFIndexModelDimensionNecessityEnum(String code) {
        this.code = code;
    }

    /**
     * The null check must come first, because a switch on a null String throws
     * NullPointerException. After it, null gives null, while "" or any other unknown code throws.
     */
    public static FAFIndexModelDimensionNecessityEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "0":
                return FAFIndexModelDimensionNecessityEnum.ORG;
            case "1":
                return FAFIndexModelDimensionNecessityEnum.PERIOD;
            default:
                throw new KDBizException("not find this code.");
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * Returns the static field name, the same for both constants.
     */
    @Override
    public String getFieldName() {
        return fieldName;
    }
}
