package kd.macc.faf.enums;

/**
 * 模型升级状态（faf_modelupgraderecord 分录 upgradestatus）
 */
public enum ModelUpgradeStatusEnum {

    TO_UPGRADE("0"),//新增（待升级）
    UPGRADING("1"),//进行中
    SUCCESS("2"),//成功
    FAIL("3"),//失败
    CANCEL_UPGRADE("4");//已取消

    private final String code;

    ModelUpgradeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code upgradestatus 的值
     * @return 对应的升级状态，未定义时返回 null
     */
    public static ModelUpgradeStatusEnum getEnumByCode(String code) {
        for (ModelUpgradeStatusEnum value : ModelUpgradeStatusEnum.values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
