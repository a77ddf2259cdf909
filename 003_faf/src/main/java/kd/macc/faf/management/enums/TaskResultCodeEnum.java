/*
 * Result codes for task operations, using HTTP-style status strings such as "200" and "500". Each
 * code is paired with multilingual display text from the macc-faf-common resource, and
 * getEnumByCode maps a stored code back to its constant.
 */
package kd.macc.faf.management.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;

public enum TaskResultCodeEnum {

    SUCCESS("200", new MultiLangEnumBridge("成功", "TaskResultCodeEnum_0", "macc-faf-common")),

    TO_CONFIRM("201", new MultiLangEnumBridge("待确认", "TaskResultCodeEnum_1", "macc-faf-common")),

    CLIENT_ERROR("400", new MultiLangEnumBridge("请求参数错误", "TaskResultCodeEnum_2", "macc-faf-common")),

    CLIENT_ERROR_401("401", new MultiLangEnumBridge("请求参数错误弹窗样式", "TaskResultCodeEnum_4", "macc-faf-common")),

    SERVER_ERROR("500", new MultiLangEnumBridge("服务端错误", "TaskResultCodeEnum_3", "macc-faf-common"));

    private final String code;
    /**
     * Holds the default text, resource key and project; the display string is resolved only when
     * getText is called.
     */
    private final MultiLangEnumBridge text;

    TaskResultCodeEnum(String value, MultiLangEnumBridge text) {
        this.code = value;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolves the text through MultiLangEnumBridge.loadKDString at call time, not at enum
     * construction.
     */
    public String getText(){
        return this.text.loadKDString();
    }

    /**
     * CLIENT_ERROR_401 has its own code, "401", separate from CLIENT_ERROR's "400"; any code not
     * listed throws KDBizException.
     */
    public static TaskResultCodeEnum getEnumByCode(String code) {
        for (TaskResultCodeEnum enums : TaskResultCodeEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit TaskResultCodeEnum by " + code);
    }
}
