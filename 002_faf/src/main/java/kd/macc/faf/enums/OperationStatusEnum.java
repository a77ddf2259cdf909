package kd.macc.faf.enums;

/**
 * 数据运算状态（operationstatus）：0-未使用，1-已被运算使用
 */
public enum OperationStatusEnum {

    UNUSED(0L), USED(1L);

    private final long code;

    OperationStatusEnum(long code) {
        this.code = code;
    }

    public long getLongCode() {
        return code;
    }
}
