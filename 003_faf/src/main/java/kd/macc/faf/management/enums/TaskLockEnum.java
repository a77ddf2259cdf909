/*
 * Lock scope codes, model ("1") or organisation-period ("2"), with reverse lookup by code.
 */
package kd.macc.faf.management.enums;

import kd.bos.exception.KDBizException;

public enum TaskLockEnum {

    MODEL("1"),

    ORG_PERIOD("2");

    private final String code;

    TaskLockEnum(String value) {
        this.code = value;
    }

    public String getCode() {
        return code;
    }

    /**
     * Throws KDBizException for any code other than "1" or "2", including null.
     */
    public static TaskLockEnum getEnumByCode(String code) {
        for (TaskLockEnum enums : TaskLockEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskLockEnum by " + code);
    }
}
