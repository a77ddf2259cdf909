/*
 * Operation kinds on a task (query, register, update and batch update), coded "0" to "3", with
 * reverse lookup by code.
 */
package kd.macc.faf.management.enums;

import kd.bos.exception.KDBizException;

public enum TaskOptTypeEnum {

    QUERY("0"),

    REGISTER("1"),

    UPDATE("2"),

    BATCH_UPDATE("3");

    private final String code;

    TaskOptTypeEnum(String value) {
        this.code = value;
    }

    public String getCode() {
        return code;
    }

    /**
     * Codes are compared with equals, so "03" or " 3" will not match; a miss throws
     * KDBizException.
     */
    public static TaskOptTypeEnum getEnumByCode(String code) {
        for (TaskOptTypeEnum enums : TaskOptTypeEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskOptTypeEnum by " + code);
    }
}
