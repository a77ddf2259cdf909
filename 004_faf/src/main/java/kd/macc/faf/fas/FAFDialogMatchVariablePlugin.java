package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;

/**
 * 组织维度的匹配变量选择框（faf_matchvariable）：下拉列出系统变量（本组织及下级、有权组织……），预选已选变量，
 * 确定时返回所选变量编码。
 */
public class FAFDialogMatchVariablePlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "faf_matchvariable";
    private static final String FIELD_VARIABLE = "systemvariable";

    public static void openBy(AbstractFormPlugin plugin, String variable, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORM_ID);
        fsp.setCustomParam(FIELD_VARIABLE, variable);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<ComboItem> items = new ArrayList<>();
        for (FAFSystemVariableEnum variable : FAFSystemVariableEnum.values()) {
            items.add(new ComboItem(new LocaleString(variable.getCaption()), variable.getCode()));
        }
        ComboEdit combo = this.getControl(FIELD_VARIABLE);
        combo.setComboItems(items);
        String variable = (String) this.getView().getFormShowParameter().getCustomParam(FIELD_VARIABLE);
        for (FAFSystemVariableEnum value : FAFSystemVariableEnum.values()) {
            if (value.getCode().equals(variable)) {
                this.getModel().setValue(FIELD_VARIABLE, variable);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String variable = (String) this.getModel().getValue(FIELD_VARIABLE);
        if (StringUtils.isEmpty(variable)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择匹配变量。", "FAFDialogMatchVariablePlugin_0", "macc-faf-formplugin"));
            return;
        }
        this.getView().returnDataToParent(variable);
        this.getView().close();
    }
}
