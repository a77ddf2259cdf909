/*
 * Maintains the dimension filter grid of an index model schema form and lets the user pick a
 * filter value for each row. Choosing an index model rebuilds the grid with one row per model
 * dimension, each with compare type "9". The rows for the model's org and period dimensions are
 * then locked to that compare type. Clicking a row's value text opens a picker chosen by the
 * dimension type, and each picker is opened with its own action id. closedCallBack matches that
 * action id and writes the picked value into the current row's tag field and its display text into
 * the text field.
 */
package kd.macc.faf.fas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.BaseDataUtil;

public class FAFIndexModelSchemaEdit extends AbstractFormPlugin {
    public static final String ENTRY_FILTER = "dimensionfilter";
    private static final String F_E_COMPARETYPE = "comparetype";
    public static final String F_E_VALUE_TEXT = "comparevdesc";
    public static final String F_E_VALUE_tag = "comparev_tag";

    /**
     * Action ids passed to the pickers. closedCallBack compares the returned action id against
     * these to decide how to read the return data.
     */
    private static final String ACTION_SETFILTER = "setfilter";
    private static final String ACTION_SETFILTER_TEXT = "setfiltertext";
    private static final String ACTION_SETFILTER_ENUMS = "setfilterenums";
    private static final String ACTION_SET_DATERANGE = "setdateRange";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the value text cell gets a click listener, so click reacts only to F_E_VALUE_TEXT.
        this.addClickListeners(F_E_VALUE_TEXT);
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applying the lock after binding means that rows of a loaded record get the org and
        // period lock too, not only rows rebuilt after the index model changes.
        refreshLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
        if ("number".equals(name)) {
            // Stores the number in lower case, for example "ABC" becomes "abc".
            String number = (String) this.getModel().getValue("number");
            number = StringUtils.lowerCase(number);
            this.getModel().setValue("number", number);
        }else if ("system".equals(name)) {
            // Any change of system resets the chosen index model.
            this.getModel().setValue("indexmodel",null);
        } else if ("indexmodel".equals(name)) {
            // The grid is rebuilt before the lock is applied, because refreshLock works on the
            // rows that already exist.
            initEntryFilter();
            refreshLock();
        } else if (F_E_VALUE_TEXT.equals(name)) {
            // When the display text is cleared, the stored tag is cleared as well, so that no ids
            // remain behind an empty cell.
            if (StringUtils.isEmpty(Objects.toString(changeDataDTO.getNewValue(), ""))) {
                this.getModel().setValue(F_E_VALUE_tag, null, changeDataDTO.getRowIndex());
            }
        }else if ("comparetype".equals(name)) {
            // Both the text and the tag are cleared whenever the compare type changes, so a value
            // picked under one compare type is never kept under another.
            this.getModel().setValue(F_E_VALUE_TEXT, null, changeDataDTO.getRowIndex());
            this.getModel().setValue(F_E_VALUE_tag, null, changeDataDTO.getRowIndex());
        }
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        if (F_E_VALUE_TEXT.equals(key)) {
            // The picker result is written back later to the entry's current row, so that row must
            // still be current when the picker closes.
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_FILTER);
            String valueids = (String) model.getValue(F_E_VALUE_tag, rowIndex);
            Object pkvalue = model.getValue("dimension_id", rowIndex);
            // A null or 0L dimension id means the row has no dimension yet, so no picker is
            // opened.
            if (pkvalue == null || pkvalue.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。",
                        "FAFIndexModelSchemaEdit_0", "macc-faf-formplugin", new Object[0]));
                return;
            }
            Object value= this.getModel().getValue(F_E_COMPARETYPE, rowIndex);
            // Only compare type COMPARE_IN_0 opens a picker. A click under any other compare type
            // does nothing.
            if(FAFParamsCompareEnum.COMPARE_IN_0.eq(value)){
                DynamicObject paDimension = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(pkvalue,"pa_dimension");//维度
                this.showFilterForm(paDimension,valueids);
            }


        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        try {
            String actionId = e.getActionId();
            if (ACTION_SETFILTER.equals(actionId) && e.getReturnData() != null) {
                ListSelectedRowCollection data = (ListSelectedRowCollection) e.getReturnData();
                if (data != null && !data.isEmpty()) {
                    // The names and ids are joined with trailing commas, and the last character is
                    // cut off below. For example, rows A(1) and B(2) give ids "1,2" and text
                    // "A,B".
                    StringBuilder nameBuilder = new StringBuilder();
                    StringBuilder idBuilder = new StringBuilder();
                    for (ListSelectedRow row : data) {
                        nameBuilder.append(row.getName()).append(',');
                        idBuilder.append(row.getPrimaryKeyValue()).append(',');
                    }

                    int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                    IDataModel model = getModel();
                    // value
                    model.setValue(F_E_VALUE_tag, idBuilder.subSequence(0, idBuilder.length() - 1), rowIndex);
                    // text
                    model.setValue(F_E_VALUE_TEXT, trimText(nameBuilder.substring(0, nameBuilder.length() - 1)), rowIndex);
                }
            } else if (ACTION_SETFILTER_TEXT.equals(actionId) && e.getReturnData() != null) {
                // The free text is used both as the stored value and, capped at 200 characters, as
                // the display text.
                String text = (String) e.getReturnData();
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // value
                getModel().setValue(F_E_VALUE_tag, text, rowIndex);
                // text
                getModel().setValue(F_E_VALUE_TEXT, trimText(text), rowIndex);
            } else if (ACTION_SETFILTER_ENUMS.equals(actionId) && e.getReturnData() != null) {
                Object returnData = e.getReturnData();
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // The enum picker returns a map with "value" and "text" keys. Return data of any
                // other type is ignored.
                if (returnData instanceof Map) {
                    Map<String, String> map = FAFUtils.cast(returnData);
                    getModel().setValue(F_E_VALUE_tag, map.get("value"), rowIndex);
                    getModel().setValue(F_E_VALUE_TEXT, trimText(map.get("text")), rowIndex);
                }
            } else if (ACTION_SET_DATERANGE.equals(actionId) && e.getReturnData() != null) {
                // For a date range, the tag holds getDateRange and the text holds getShowText.
                // This text is not passed through trimText.
                FAFDateRange dateRange = (FAFDateRange) e.getReturnData();
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // value
                getModel().setValue(F_E_VALUE_tag, dateRange.getDateRange(), rowIndex);
                // text
                getModel().setValue(F_E_VALUE_TEXT, dateRange.getShowText(), rowIndex);
            }

        } catch (Exception ex) {
            // An exception raised while the values are written back is shown as a notification
            // instead of being propagated.
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * Caps display text at 200 characters. For example, a 250-character string keeps its first 200
     * characters, and null is returned unchanged.
     */
    private String trimText(String text) {
        if (text != null && text.length() > 200) {
            return text.substring(0, 200);
        } else {
            return text;
        }
    }

    private void initEntryFilter() {
        // The rebuild is wrapped in beginInit and endInit, and the grid is refreshed with
        // updateView afterwards.
        this.getModel().beginInit();
        // All existing rows are deleted first, so clearing the index model leaves the grid empty.
        this.getModel().deleteEntryData(ENTRY_FILTER);
        // 维度
        Object indexmodel = this.getModel().getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            List<Dimension> dimensions = dynamic.getDimensions();
            if (!dimensions.isEmpty()) {
                // One row is created per dimension, and row i receives dimension i. For example, 3
                // dimensions give 3 rows, each with compare type "9".
                int[] rowIndexes = this.getModel().batchCreateNewEntryRow(ENTRY_FILTER, dimensions.size());
                for (int i = 0; i < rowIndexes.length; i++) {
                    this.getModel().setValue("dimension", dimensions.get(i).getID(), rowIndexes[i]);
                    this.getModel().setValue(F_E_COMPARETYPE, "9", rowIndexes[i]);
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_FILTER);
    }

    /**
     * 刷新组织和会计期间行状态。 组织和会计期间的组合条件是锁定的，不允许修改
     */
    private void refreshLock() {
        // Nothing happens when no index model id is set.
        Object indexmodelId = this.getModel().getValue("indexmodel_id");
        if (FAFUtils.idNotNull(indexmodelId)) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(indexmodelId);
            DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_FILTER);
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = (DynamicObject) collection.get(i);
                // A row whose dimension is the model's org field or its period field is forced to
                // compare type "9" and its compare type cell is disabled. Every other row is
                // enabled again, so the state stays correct after the model changes.
                if (Objects.equals(dynamic.getOrgField().getID(), entry.get("dimension_id"))) {
                    this.getModel().setValue(F_E_COMPARETYPE, "9", i);
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{F_E_COMPARETYPE});
                } else if (Objects.equals(dynamic.getPeriodField().getID(), entry.get("dimension_id"))) {
                    this.getModel().setValue(F_E_COMPARETYPE, "9", i);
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{F_E_COMPARETYPE});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{F_E_COMPARETYPE});
                }
            }
            this.getView().updateView(ENTRY_FILTER);
        }
    }


    /**
     * 显示条件过滤器
     *
     * @param dimension 维度
     */
    public void showFilterForm(DynamicObject dimension, String valueids) {
        // The picker is chosen by dimension type. A type that matches none of the branches opens
        // nothing.
        String dimensiontype = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimension);
            DynamicObject baseData = dimension.getDynamicObject("dimensionsource");
            // For a database dimension, the F7 list is opened on the entity whose id is the
            // primary key of dimensionsource, filtered by the dimension's QFilter.
            this.showF7FilterForm((String) baseData.getPkValue(), qFilter, valueids);
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            this.showF7FilterForm("bos_assistantdata_detail", FAFIndexBusinessHelper.getQFilterByDimension(dimension), valueids);
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            Map<String, Object> map = new HashMap<>();
            map.put("items", FAFDimensionHelper.getValueMapItems(dimension));
            // The key "seleted" carries the current value ids into the combo form. It is spelled
            // exactly as given here.
            map.put("seleted", valueids);
            FAFInputComboFormPlugin.openBy(this, dimension.getString("name"), map, ACTION_SETFILTER_ENUMS);
        } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            FAFDialogDateRangePlugin.openBy(this, valueids, ACTION_SET_DATERANGE);
        } else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            // The text input for the other type is not given the current valueids.
            FAFInputTextFormPlugin.openBy(this, dimension.getString("name"), ACTION_SETFILTER_TEXT);
        }
    }


    private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText) {
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, true, pkIdsText);
        // A null filter adds no condition to the list.
        if (qFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        // Both list-based pickers close with ACTION_SETFILTER, so one branch of closedCallBack
        // handles database and assistant data results.
        lsp.setCloseCallBack(new CloseCallBack(this, ACTION_SETFILTER));
        this.getView().showForm(lsp);
    }

}
