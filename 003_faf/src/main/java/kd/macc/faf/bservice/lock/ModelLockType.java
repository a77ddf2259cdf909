/*
 * Lists the operations that can lock an analysis model. Each constant carries a localized
 * description, which ModelDLock passes as the lock description and which then shows up in conflict
 * messages. A constant's code is its own name.
 */
package kd.macc.faf.bservice.lock;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.macc.faf.enums.FAFCodeEnum;

public enum ModelLockType implements FAFCodeEnum {

    /** 拉取分析数据 **/
    LOCK_SYNCDATA(new MultiLangEnumBridge("数据获取", "ModelLockType_0", "macc-faf-common")),
    /** 数据补录 **/
    LOCK_SUPPLEMENTARY(new MultiLangEnumBridge("数据补录", "ModelLockType_1", "macc-faf-common")),
    /** 删除补录数据 **/
    LOCK_SUPPLEMENTARY_DELETE(new MultiLangEnumBridge("删除补录数据", "ModelLockType_2", "macc-faf-common")),
    /** 保存分析模型后，模型数据迁移 **/
    LOCK_SAVE_MODEL(new MultiLangEnumBridge("修改后迁移数据", "ModelLockType_3", "macc-faf-common")),
    /** 更新hashdim字段 **/
    LOCK_UPDATE_MODEL_HASHDIM(new MultiLangEnumBridge("更新分析模型HASH字段", "ModelLockType_4", "macc-faf-common")),
    /** 执行规则 **/
    LOCK_RULE(new MultiLangEnumBridge("执行规则", "ModelLockType_5", "macc-faf-common"));

    private final MultiLangEnumBridge desc;

    private ModelLockType(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    /**
     * Linear search over the constants by code. An unknown code, or null, returns null.
     */
    public static ModelLockType getEnum(String code) {
        for (ModelLockType value : ModelLockType.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getCode() {
        // The code is the constant name, for example "LOCK_RULE", so getEnum(x.getCode()) returns
        // x.
        return name();
    }

    public String getDesc() {
        // Resolves the localized text on each call instead of caching it.
        return desc.loadKDString();
    }

}
