/*
 * Fixed captions for designer controls (list title, title area, toolbar and two panels), each held
 * as a multi-language bridge and turned into a LocaleString on request.
 */
package kd.macc.faf.designer.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 控件定义语言包
 */
@SuppressWarnings("unused")
public enum ControlApLang {

    listMetaTitle(new MultiLangEnumBridge("数据补录", "ControlApLang_0", "macc-faf-common")),
    titleap(new MultiLangEnumBridge("标题区", "ControlApLang_1", "macc-faf-common")),
    toolbarAp(new MultiLangEnumBridge("工具栏", "ControlApLang_2", "macc-faf-common")),
    panelap1(new MultiLangEnumBridge("维度&度量", "ControlApLang_3", "macc-faf-common")),
    panelap2(new MultiLangEnumBridge("系统字段", "ControlApLang_4", "macc-faf-common")),
    ; // 结束

    private final MultiLangEnumBridge bridge;

    /**
     * 构造函数
     *
     * @param bridge 描述
     */
    ControlApLang(final MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * 获得多语言描述
     *
     * @return 多语言资源
     */
    public LocaleString getName() {
        // Builds a new LocaleString on each call by passing the bridge's description, resource ID
        // and system type to ResManager; the enum keeps no resolved text.
        return ResManager.getLocaleString(bridge.getDescription(), bridge.getResourceID(), bridge.getSystemType());
    }

}
