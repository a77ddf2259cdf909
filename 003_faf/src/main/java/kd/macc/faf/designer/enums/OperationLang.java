/*
 * Defines toolbar operations as an operation key, an operation type and a localized caption, and
 * turns a constant into a toolbar button. Most constants use the key as the type; exportbylist and
 * linkquerydetails set a separate type. createBarItemAp uses the constant name as the button key
 * and the operation key as the bound operation.
 */
package kd.macc.faf.designer.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * 操作定义语言包
 */
@SuppressWarnings("unused")
public enum OperationLang {

    importdata("importdata", new MultiLangEnumBridge("导入数据", "OperationLang_0", "macc-faf-common")),
    importdetails("importdetails", new MultiLangEnumBridge("查看导入结果", "OperationLang_1", "macc-faf-common")),
    exportdata("exportlist", new MultiLangEnumBridge("导出数据（按导入模板）", "OperationLang_2", "macc-faf-common")),
    exportbylist("exportlistbyselectfields", "exportlist", new MultiLangEnumBridge("导出数据（按列表）", "OperationLang_10", "macc-faf-common")),
    exportdata_expt("exportlist_expt", new MultiLangEnumBridge("导出数据（按导出模板）", "OperationLang_3", "macc-faf-common")),
    exportlog("exportdetails", new MultiLangEnumBridge("查看导出结果", "OperationLang_4", "macc-faf-common")),
    linkquerydetails("linkquerydetails", "donothing", new MultiLangEnumBridge("联查明细", "OperationLang_11", "macc-faf-common")),
    viewdata("", new MultiLangEnumBridge("查看数据", "OperationLang_5", "macc-faf-common")),
    save("save", new MultiLangEnumBridge("保存", "OperationLang_6", "macc-faf-common")),
    delete("delete", new MultiLangEnumBridge("删除", "OperationLang_7", "macc-faf-common")),
    view("view", new MultiLangEnumBridge("查看", "OperationLang_12", "macc-faf-common")),
    refresh("refresh", new MultiLangEnumBridge("刷新", "OperationLang_8", "macc-faf-common")),
    btn_close("close", new MultiLangEnumBridge("退出", "OperationLang_9", "macc-faf-common")),
    ; // 结束

    /**
     * 操作编码
     */
    private final String operationKey;

    /**
     * 操作类型
     */
    private final String operationType;

    /**
     * 多语言描述
     */
    private final MultiLangEnumBridge bridge;

    /**
     * 构造函数
     *
     * @param operationKey 操作编码
     * @param bridge       描述
     */
    OperationLang(final String operationKey, final MultiLangEnumBridge bridge) {
        this.operationKey = operationKey;
        // Two-argument form, where the type equals the key; for example, save has key save and
        // type save.
        this.operationType = operationKey;
        this.bridge = bridge;
    }

    /**
     * Used when key and type differ; for example, exportbylist has key exportlistbyselectfields
     * and type exportlist.
     */
    OperationLang(final String operationKey, final String operationType, final MultiLangEnumBridge bridge) {
        this.operationKey = operationKey;
        this.operationType = operationType;
        this.bridge = bridge;
    }

    public String getOperationKey() {
        return this.operationKey;
    }

    /**
     * Not read by createBarItemAp; it is only exposed to callers.
     */
    public String getOperationType() {
        return this.operationType;
    }

    /**
     * 获得多语言描述
     *
     * @return 多语言资源
     */
    public LocaleString getName() {
        return ResManager.getLocaleString(bridge.getDescription(), bridge.getResourceID(), bridge.getSystemType());
    }

    /**
     * 创建按钮
     *
     * @return 按钮
     */
    public BarItemAp createBarItemAp() {
        final BarItemAp barItemAp = new BarItemAp();
        // The button key is the constant name, not the operation key: btn_close gives a button
        // keyed btn_close bound to operation close, and viewdata binds an empty operation key.
        barItemAp.setKey(name());
        barItemAp.setName(getName());
        barItemAp.setOperationKey(getOperationKey());
        return barItemAp;
    }

}
