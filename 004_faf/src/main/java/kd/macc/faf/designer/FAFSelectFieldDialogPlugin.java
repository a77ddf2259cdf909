package kd.macc.faf.designer;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.constant.FAFEntityConstants;

/**
 * Field-select popup (pa_fieldselectpopup): lists the available fields (number, name) with the ones already chosen
 * ticked, and returns the ticked fields as an ordered map of number to name.
 */
public class FAFSelectFieldDialogPlugin extends AbstractFormPlugin {

    public static final String P_AVAILABLE_FIELD = "param_available_field";
    public static final String P_HAD_SELECT_FIELD = "had_selectField";
    private static final String ENTRY_ENTITY = "entryentity";

    public static void openBy(AbstractFormPlugin plugin, Map<String, String> availableField, String selectedField,
            String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(FAFEntityConstants.EN_FIELDSELECT_POPUP);
        parameter.setCaption(ResManager.loadKDString("请选择字段", "FAFSelectFieldDialogPlugin_0", "macc-faf-formplugin"));
        parameter.setCustomParam(P_HAD_SELECT_FIELD, selectedField);
        parameter.setCustomParam(P_AVAILABLE_FIELD, availableField);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, String> availableField = FAFUtils.cast(parameter.getCustomParam(P_AVAILABLE_FIELD));
        String selected = parameter.getCustomParam(P_HAD_SELECT_FIELD);
        List<String> selectedFields = StringUtils.isBlank(selected) ? List.of() : Arrays.asList(selected.split(","));
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (availableField == null) {
            return;
        }
        for (Map.Entry<String, String> field : availableField.entrySet()) {
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("fieldnumber", field.getKey(), row);
            this.getModel().setValue("fieldname", field.getValue(), row);
            this.getModel().setValue("select", selectedFields.contains(field.getKey()), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<String, String> selectFields = new LinkedHashMap<>();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_ENTITY)) {
            if (row.getBoolean("select")) {
                selectFields.put(row.getString("fieldnumber"), row.getString("fieldname"));
            }
        }
        if (selectFields.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择字段。", "FAFSelectFieldDialogPlugin_1", "macc-faf-formplugin"));
            return;
        }
        this.getView().returnDataToParent(selectFields);
        this.getView().close();
    }
}
