/*
 * Names the three scenes for summary data, namely syncing, importing and deleting imported data,
 * each with a string code read through getCode.
 */
package kd.macc.faf.enums;

public enum FAFSummarySceneEnum {
    // 结账数据/科目余额表同步（同步业务数据）
    SYNC_DATA("1"),
    // 导入总账账务/业务数据
    IMPORT_DATA("2"),
    // 删除导入的总账账务/业务数据
    DELETE_IMPORT_DATA("3");

    private final String code;

    private FAFSummarySceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
