package kd.macc.faf.bservice.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.index.IndexSourceModel;

/**
 * 表单插件的公共界面处理：把捕获的异常以提示/错误通知告知用户（并记日志），
 * 以及按取数来源模型的字段裁剪过滤条件面板的可选字段。
 */
public class ViewHelper {

    private static final Log logger = LogFactory.getLog(ViewHelper.class);

    private ViewHelper() {
    }

    /** 错误通知：前缀 + 异常信息。 */
    public static void showNotification(IFormView view, String prefix, Throwable ex) {
        logger.error("faf-formplugin: " + prefix, ex);
        view.showErrorNotification((prefix == null ? "" : prefix) + message(ex));
    }

    /** 提示通知：异常信息。 */
    public static void showTip(IFormView view, Throwable ex) {
        logger.info("faf-formplugin: tip.", ex);
        view.showTipNotification(message(ex));
    }

    /** 只留下模型自己的字段（维度、非计算度量）及其下级属性（如 org.number）的过滤列。 */
    public static List<Map<String, Object>> clipFilterColumns(IndexSourceModel model, List<Map<String, Object>> cols) {
        Set<String> fields = model.getAllFields(false);
        List<Map<String, Object>> clipped = new ArrayList<>(cols.size());
        for (Map<String, Object> col : cols) {
            String fieldName = (String) col.get("fieldName");
            if (fieldName == null) {
                continue;
            }
            int dot = fieldName.indexOf('.');
            if (fields.contains(dot < 0 ? fieldName : fieldName.substring(0, dot))) {
                clipped.add(col);
            }
        }
        return clipped;
    }

    private static String message(Throwable ex) {
        Throwable cause = ex;
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
