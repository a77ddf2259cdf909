/*
 * Maps a stored code to one of two source kinds: JOIN_TABLE has code "0" and QING_MODELER has code
 * "1".
 */
package kd.macc.faf.bservice.getv;

import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum SourceDataTypeEnum implements FAFCodeEnum {

    JOIN_TABLE("0"),
    QING_MODELER("1"),

    ;

    public static final String fieldname = "sourcedatatype";

    private final String code;

    SourceDataTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Compares codes with String.equals, so a non-String argument such as Integer 0, or null,
     * matches nothing and throws a business exception.
     */
    public static SourceDataTypeEnum getEnum(Object code) {
        for (SourceDataTypeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(String.format("%s not define %s.", SourceDataTypeEnum.class.getName(), code));
    }

    public String getCode() {
        return code;
    }
}
