package kd.macc.faf.enums;

/**
 * OLAP 数据来源服务（多维数据源），编码与数据源类型（{@link DataSourceTypeEnum}）一致
 */
public enum OlapFromServiceEnum {

    /**
     * 合并报表（BCM）
     */
    BCM("5"),

    /**
     * 全面预算（EPM）
     */
    EPM("6");

    private final String code;

    OlapFromServiceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按数据源类型编码取 OLAP 来源服务
     *
     * @param code 数据源类型编码
     * @return 对应的来源服务；非多维数据源返回 null
     */
    public static OlapFromServiceEnum getEnum(String code) {
        for (OlapFromServiceEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
