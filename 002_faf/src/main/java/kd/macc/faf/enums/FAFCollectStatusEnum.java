package kd.macc.faf.enums;

/**
 * 模型数据的汇总状态（collectstatus）：0 明细行，1 汇总行
 */
public enum FAFCollectStatusEnum {

    DETAIL(0L),
    COLLECT(1L);

    private final long code;

    FAFCollectStatusEnum(long code) {
        this.code = code;
    }

    public Long getCode() {
        return code;
    }

    public long getLongCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
}
