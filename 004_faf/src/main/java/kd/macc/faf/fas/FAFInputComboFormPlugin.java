package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;

/**
 * 枚举维度的过滤值选择框（faf_inputcombo）：下拉列出维度的枚举项（自定义参数 items），预选已选值（seleted，逗号分隔），
 * 确定时返回 {value: 所选值逗号分隔, text: 所选名称逗号分隔}。
 */
public class FAFInputComboFormPlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "faf_inputcombo";
    private static final String FIELD_COMBO = "combo";

    public static void openBy(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORM_ID);
        fsp.setCaption(String.format(ResManager.loadKDString("选择%s", "FAFInputComboFormPlugin_0", "macc-faf-formplugin"), caption));
        fsp.setCustomParam("items", params.get("items"));
        fsp.setCustomParam("seleted", params.get("seleted"));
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
        List<ComboItem> comboItems = new ArrayList<>();
        for (ValueMapItem item : getItems()) {
            comboItems.add(new ComboItem(item.getName(), item.getValue()));
        }
        ComboEdit combo = this.getControl(FIELD_COMBO);
        combo.setComboItems(comboItems);
        String seleted = (String) this.getView().getFormShowParameter().getCustomParam("seleted");
        if (seleted != null && !seleted.isEmpty()) {
            this.getModel().setValue(FIELD_COMBO, seleted.startsWith(",") ? seleted : "," + seleted + ",");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String selected = (String) this.getModel().getValue(FIELD_COMBO);
        List<String> values = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        if (selected != null) {
            List<String> chosen = Arrays.asList(selected.split(","));
            for (ValueMapItem item : getItems()) {
                if (chosen.contains(item.getValue())) {
                    values.add(item.getValue());
                    texts.add(item.getName() == null ? item.getValue() : item.getName().toString());
                }
            }
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("value", String.join(",", values));
        result.put("text", String.join(",", texts));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    private List<ValueMapItem> getItems() {
        Object items = this.getView().getFormShowParameter().getCustomParam("items");
        return items == null ? new ArrayList<>() : FAFUtils.cast(items);
    }
}
