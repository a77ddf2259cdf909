package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 文本维度的过滤值输入框（faf_inputtext）：确定时把输入的文本返回给打开它的表单。
 */
public class FAFInputTextFormPlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "faf_inputtext";
    private static final String FIELD_TEXT = "text";

    public static void openBy(AbstractFormPlugin plugin, String caption, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORM_ID);
        fsp.setCaption(String.format(ResManager.loadKDString("输入%s", "FAFInputTextFormPlugin_0", "macc-faf-formplugin"), caption));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            this.getView().returnDataToParent(this.getModel().getValue(FIELD_TEXT));
            this.getView().close();
        }
    }
}
