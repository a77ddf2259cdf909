package kd.macc.faf.fas.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * 分析指标界面的控件处理。
 */
public class FAFViewUitl {

    private FAFViewUitl() {
    }

    /** 运行时修改控件（如分组面板）的标题。 */
    public static void updateName(IFormView view, String key, String name) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("name", new LocaleString(name));
        view.updateControlMetadata(key, metadata);
    }
}
