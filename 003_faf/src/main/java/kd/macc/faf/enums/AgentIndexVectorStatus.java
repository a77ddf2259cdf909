/*
 * Vector synchronisation states coded "A" to "D" (not synced, syncing, succeeded, failed), with a
 * lookup by code.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 向量同步状态 枚举
 * 
 */
public enum AgentIndexVectorStatus {

    UNSYN("A"), INSYN("B"), SYN_SUCCESS("C"), SYN_FAIL("D");
    
    private final String code;
    
    private AgentIndexVectorStatus(String code) {
        this.code =code;
    }

    public String getCode() {
        return code;
    }
    
    /**
     * Case-sensitive exact match; a null or unknown code raises KDBizException instead of
     * returning null.
     */
    public static AgentIndexVectorStatus getEnumByCode(final String code) {
        for (AgentIndexVectorStatus enums : AgentIndexVectorStatus.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit AgentIndexVectorStatus by "+code);
    }

}
