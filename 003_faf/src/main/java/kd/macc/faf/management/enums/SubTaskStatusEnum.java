/*
 * Sub-task lifecycle states, each stored as a one-character string code; getEnumByCode maps a
 * stored code back to its constant.
 */
package kd.macc.faf.management.enums;

import kd.bos.exception.KDBizException;

public enum SubTaskStatusEnum {

    TODO("1"),

    PROCESSING("2"),

    SUCCEED("3"),

    FAILED("4");

    private final String code;

    SubTaskStatusEnum(String value) {
        this.code = value;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans every constant in turn; a null or unknown code matches nothing and throws
     * KDBizException instead of returning null.
     */
    public static SubTaskStatusEnum getEnumByCode(String code) {
        for (SubTaskStatusEnum enums : SubTaskStatusEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit SubTaskStatusEnum by " + code);
    }
}
