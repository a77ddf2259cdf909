/*
 * Defines the fixed set of member scope codes used when integrating with BCM. Each constant pairs
 * a stored string code with a localized label. getEnum maps a code back to its constant, and
 * getText resolves the label.
 */
package kd.macc.faf.datasource.ext;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

/**
 * 用于标识BCM集成时的成员预置范围标签
 */
public enum BCMMemberScopeEnum implements FAFCodeEnum {
    SCOPE_10("10", new MultiLangEnumBridge("仅自己", "BCMMemberScopeEnum_0", "macc-faf-business")),
    SCOPE_20("20", new MultiLangEnumBridge("直接下级_不含自己", "BCMMemberScopeEnum_2", "macc-faf-business")),
    SCOPE_30("30", new MultiLangEnumBridge("直接下级_含自己", "BCMMemberScopeEnum_1", "macc-faf-business")),
    SCOPE_40("40", new MultiLangEnumBridge("所有下级_不含自己", "BCMMemberScopeEnum_4", "macc-faf-business")),
    SCOPE_50("50", new MultiLangEnumBridge("所有下级_含自己", "BCMMemberScopeEnum_3", "macc-faf-business")),
    SCOPE_60("60", new MultiLangEnumBridge("所有平级_不含自己", "BCMMemberScopeEnum_6", "macc-faf-business")),
    SCOPE_70("70", new MultiLangEnumBridge("所有平级_含自己", "BCMMemberScopeEnum_5", "macc-faf-business")),
    SCOPE_90("90", new MultiLangEnumBridge("所有_仅明细成员", "BCMMemberScopeEnum_7", "macc-faf-business")),
    SCOPE_110("110", new MultiLangEnumBridge("所有_仅非明细成员", "BCMMemberScopeEnum_8", "macc-faf-business"));


    private final String code;
    private final MultiLangEnumBridge text;

    BCMMemberScopeEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Scans every constant and compares its code with equals, so a null argument matches nothing.
     * An unknown or null code, such as "15", throws a KDBizException rather than returning null.
     */
    public static BCMMemberScopeEnum getEnum(String code) {
        for (BCMMemberScopeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("BCMMemberScopeEnum: " + code + " not exist");
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * The label text is not stored in the enum; it is loaded through the bridge on each call.
     */
    public String getText() {
        return this.text.loadKDString();
    }

}
