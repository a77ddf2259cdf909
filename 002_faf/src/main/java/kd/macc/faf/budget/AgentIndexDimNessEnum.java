/*
 * Codes that mark an agent index dimension row as organisation, period or analysis, with a lookup
 * from a code back to its constant.
 */
package kd.macc.faf.budget;

/**
 * 代理指标的通用维度属性
 */
public enum AgentIndexDimNessEnum {
    ORG("0"), // 组织维度
    PERIOD("1"), // 期间维度
    ANALYSIS("9"); // 分析维度
    private final String code;

    AgentIndexDimNessEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a null code or for any code other than "0", "1" or "9".
     */
    public static AgentIndexDimNessEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "0":
                return ORG;
            case "1":
                return PERIOD;
            case "9":
                return ANALYSIS;
            default:
                return null;
        }
    }
}
