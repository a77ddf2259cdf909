/*
 * Task kinds SYNC, RULE, SUPPLEMENTARY, ADJUST and CHECK, coded "1" to "5". Each kind carries
 * multilingual display text from the macc-faf-common resource, and getEnumByCode maps a stored
 * code back to its constant.
 */
package kd.macc.faf.management.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;

public enum TaskTypeEnum {

    SYNC("1",new MultiLangEnumBridge("数据获取", "TaskTypeEnum_0", "macc-faf-common")),

    RULE("2",new MultiLangEnumBridge("业务规则/规则组", "TaskTypeEnum_1", "macc-faf-common")),

    SUPPLEMENTARY("3",new MultiLangEnumBridge("数据补录", "TaskTypeEnum_2", "macc-faf-common")),

    ADJUST("4",new MultiLangEnumBridge("数据调整", "TaskTypeEnum_3", "macc-faf-common")),

    CHECK("5",new MultiLangEnumBridge("数据校验", "TaskTypeEnum_4", "macc-faf-common"));

    private final String code;
    /**
     * Resolved by getText on each call, so the returned string depends on the moment of the call,
     * not on when the enum was loaded.
     */
    private final MultiLangEnumBridge text;

    TaskTypeEnum(String value, MultiLangEnumBridge text) {
        this.code = value;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText(){
        return this.text.loadKDString();
    }

    /**
     * Throws KDBizException on a null or unknown code.
     */
    public static TaskTypeEnum getEnumByCode(String code) {
        for (TaskTypeEnum enums : TaskTypeEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskTypeEnum by " + code);
    }
}
