package kd.macc.faf.enums;

/**
 * 使用状态：0-禁用，1-可用（基础资料 enable 字段的取值）
 */
public enum EnableStatusEnum {

    disable("0"), enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
