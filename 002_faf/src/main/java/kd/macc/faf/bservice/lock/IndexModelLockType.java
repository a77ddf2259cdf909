/*
 * Reasons for taking a model lock. Each reason's localized description becomes the DLock
 * description, and competing callers see it in their busy messages. The code is the constant's
 * name.
 */
package kd.macc.faf.bservice.lock;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.macc.faf.enums.FAFCodeEnum;

public enum IndexModelLockType implements FAFCodeEnum {

    LOCK_SYNCDATA(new MultiLangEnumBridge("数据获取", "IndexModelLockType_0", "macc-faf-business")),
    LOCK_SAVE_MODEL(new MultiLangEnumBridge("保存模型", "IndexModelLockType_1", "macc-faf-business"));

    private final MultiLangEnumBridge desc;

    IndexModelLockType(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    /**
     * Matches by constant name and returns null for an unknown or null code.
     */
    public static IndexModelLockType getEnum(String code) {
        for (IndexModelLockType value : IndexModelLockType.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getCode() {
        return this.name();
    }

    public String getDesc() {
        return desc.loadKDString();
    }

}
