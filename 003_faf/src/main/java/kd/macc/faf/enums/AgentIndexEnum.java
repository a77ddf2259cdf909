/*
 * Index types for the AI agent service, each pairing a two-digit string code with a multilingual
 * display name. Static helpers look a constant up by code, list the default derived types, and
 * sort codes into amount-type and percentage-type groups. All of them compare the raw code
 * strings.
 */
package kd.macc.faf.enums;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * AI代理服务指标类型枚举
 * 
 */
public enum AgentIndexEnum {

    /**
     * 实际数
     */
    ACTUAL("01", new MultiLangEnumBridge("实际数", "AgentIndexEnum_0", "macc-faf-common")),

    /**
     * 预算目标值
     */
    BUDGET("02", new MultiLangEnumBridge("预算目标值", "AgentIndexEnum_1", "macc-faf-common")),

    /**
     * 监管目标
     */
    SUPERVISE("03", new MultiLangEnumBridge("监管目标", "AgentIndexEnum_2", "macc-faf-common")),

    /**
     * 同比增幅
     */
    YEARONYEAR("04", new MultiLangEnumBridge("同比增幅", "AgentIndexEnum_3", "macc-faf-common")),

    /**
     * 环比增幅
     */
    CHAINRATIO("05", new MultiLangEnumBridge("环比增幅", "AgentIndexEnum_4", "macc-faf-common")),

    /**
     * 预算执行率
     */
    IMPLEMENTATIONRATE("06", new MultiLangEnumBridge("预算执行率", "AgentIndexEnum_5", "macc-faf-common")),

    /**
     * 行业排名
     */
    INDUSTRYRANKING("07", new MultiLangEnumBridge("行业排名", "AgentIndexEnum_6", "macc-faf-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    private AgentIndexEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name text is produced by the bridge's loadKDString on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Returns null for a null, empty or unknown code rather than throwing.
     */
    public static AgentIndexEnum getAgentIndexEnum(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        for (AgentIndexEnum itemEnum : AgentIndexEnum.values()) {
            if (itemEnum.getValue().equals(value)) {
                return itemEnum;
            }
        }
        return null;
    }
    
    /**
     * 默认推导指标类型（除实际数外的全部类型）
     * @return Set<String>
     */
    public static Set<String> getDefaultDeriveIndexTypes() {
        // A new set is built on each call, in order "02" to "07"; ACTUAL's "01" is left out, and
        // callers may modify the result.
        Set<String> set = new LinkedHashSet<>(8);
        set.add(BUDGET.value);
        set.add(SUPERVISE.value);
        set.add(YEARONYEAR.value);
        set.add(CHAINRATIO.value);
        set.add(IMPLEMENTATIONRATE.value);
        set.add(INDUSTRYRANKING.value);
        return set;
    }
    
    /**
     * TRUE 为实际数值
     * @param indexType
     * @return true/false
     */
    public static boolean isActualValueType(String indexType) {
        // True only for the codes of BUDGET and SUPERVISE ("02", "03"); ACTUAL's "01" and null
        // give false.
        return BUDGET.value.equals(indexType) 
                || SUPERVISE.value.equals(indexType);
    }
    
    /**
     * TRUE 为百分比
     * @param indexType
     * @return true/false
     */
    public static boolean isPercentValueType(String indexType) {
        // True for "04", "05" and "06"; null gives false because the constant's code is the
        // receiver of equals.
        return YEARONYEAR.value.equals(indexType) 
                || CHAINRATIO.value.equals(indexType)
                || IMPLEMENTATIONRATE.value.equals(indexType);
    }

}
