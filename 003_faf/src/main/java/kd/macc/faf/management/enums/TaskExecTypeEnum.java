/*
 * Whether a task was started manually ("1") or automatically ("2"), with reverse lookup from the
 * stored code.
 */
package kd.macc.faf.management.enums;

import kd.bos.exception.KDBizException;

public enum TaskExecTypeEnum {

    MANUAL("1"),

    AUTO("2");

    private final String code;

    TaskExecTypeEnum(String value) {
        this.code = value;
    }

    public String getCode() {
        return code;
    }

    /**
     * Any code other than "1" or "2", including null, throws KDBizException, so persisted values
     * must hold one of the two codes.
     */
    public static TaskExecTypeEnum getEnumByCode(String code) {
        for (TaskExecTypeEnum enums : TaskExecTypeEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskExecTypeEnum by " + code);
    }
}
