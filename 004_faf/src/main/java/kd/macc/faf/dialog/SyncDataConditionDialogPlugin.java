package kd.macc.faf.dialog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.dto.TagTextFiledData;

/**
 * Value-condition dialog of a dimension mapping in a fetch scheme (faf_syncdatacondition): one row per filter row
 * (field of the analysis model, compare type, value, and/or); returns the filter condition as JSON in the value and
 * its readable description in the text.
 */
public class SyncDataConditionDialogPlugin extends SetValueAbstractDialogPlugin {

    public static final String FORMID = "faf_syncdatacondition";
    private static final String ENTRY_ENTITY = "entryentity";

    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCustomParam(P_DATA, SerializationUtils.toJsonString(data));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String value = getTagTextFiledData().getValue();
        if (StringUtils.isBlank(value)) {
            return;
        }
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        FilterCondition condition = SerializationUtils.fromJsonString(value, FilterCondition.class);
        for (SimpleFilterRow filterRow : condition.getFilterRow()) {
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("fieldname", filterRow.getFieldName(), row);
            this.getModel().setValue("comparetype", filterRow.getCompareType(), row);
            this.getModel().setValue("logic", filterRow.getLogic(), row);
            List<FilterValue> values = filterRow.getValue();
            this.getModel().setValue("value", values == null ? null
                    : values.stream().map(v -> String.valueOf(v.getValue())).collect(Collectors.joining(",")), row);
        }
    }

    @Override
    protected void btnOk() {
        List<SimpleFilterRow> filterRows = new ArrayList<>();
        StringBuilder desc = new StringBuilder();
        int rowIndex = 0;
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_ENTITY)) {
            rowIndex++;
            String fieldName = row.getString("fieldname");
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }
            CompareTypeEnum compareType = CompareTypeEnum.getById(row.getString("comparetype"));
            if (compareType == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行请选择比较符。",
                        "SyncDataConditionDialogPlugin_0", "macc-faf-formplugin"), rowIndex));
                return;
            }
            SimpleFilterRow filterRow = new SimpleFilterRow();
            filterRow.setFieldName(fieldName);
            filterRow.setCompareType(compareType.getId());
            filterRow.setCompareTypeDesc(compareType.getName());
            String logic = StringUtils.isBlank(row.getString("logic")) ? "0" : row.getString("logic");
            filterRow.setLogic(logic);
            List<FilterValue> values = new ArrayList<>();
            String value = row.getString("value");
            if (StringUtils.isNotBlank(value)) {
                for (String v : value.split(",")) {
                    values.add(new FilterValue(v.trim()));
                }
            }
            filterRow.setValue(values);
            if (!filterRows.isEmpty()) {
                desc.append("1".equals(logic) ? " or " : " and ");
            }
            desc.append(fieldName).append(' ').append(compareType.getName());
            if (StringUtils.isNotBlank(value)) {
                desc.append(' ').append(value);
            }
            filterRows.add(filterRow);
        }
        TagTextFiledData data = getTagTextFiledData();
        if (filterRows.isEmpty()) {
            data.setValue(null);
            data.setText(null);
        } else {
            FilterCondition condition = new FilterCondition();
            condition.setFilterRow(filterRows);
            data.setValue(SerializationUtils.toJsonString(condition));
            data.setText(desc.toString());
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
