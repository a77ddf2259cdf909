/*
 * Task lifecycle states coded "1" to "5": the same four states as sub-tasks plus CANCELED ("5"),
 * with reverse lookup by code.
 */
package kd.macc.faf.management.enums;

import kd.bos.exception.KDBizException;

public enum TaskStatusEnum {

    TODO("1"),

    PROCESSING("2"),

    SUCCEED("3"),

    FAILED("4"),

    CANCELED("5");

    private final String code;

    TaskStatusEnum(String value) {
        this.code = value;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or unlisted code throws KDBizException instead of returning null.
     */
    public static TaskStatusEnum getEnumByCode(String code) {
        for (TaskStatusEnum enums : TaskStatusEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskStatusEnum by " + code);
    }
}
