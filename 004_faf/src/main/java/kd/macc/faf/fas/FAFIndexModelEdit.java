/*
 * Drives the index model edit form, which holds a dimension entry whose first two rows are fixed
 * "required" dimensions and an index entry filled only through multi-select pickers. Add, delete
 * and move operations are intercepted before they run: adding is redirected to the
 * mulindex/muldimension lists, and their closed callbacks append rows through
 * IndexModelBusinessDynamic. Changing the analysis system asks for confirmation and then either
 * clears both entries or restores the old value. After creating, binding, operations and several
 * edits, refreshLock and refreshLockEntryDimension recompute what is editable from the reference
 * check, tablenumberview, the index row count and each row's dimension type.
 */
package kd.macc.faf.fas;

import java.util.AbstractMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 指标模型编辑UI
 */
public class FAFIndexModelEdit extends FAFIndexModelOperationPlugin implements BeforeF7SelectListener {
    /**
     * Dimension entry key; rows 0 and 1 are the required dimensions, which beforeF7Select
     * restricts to an org source and a period-type source respectively.
     */
    public static final String ENTRY_DIMENSION = "dimensionentry";
    /**
     * Index entry key; its row count decides whether the dimension column stays editable.
     */
    public static final String ENTRY_INDEX = "indexentry";

    private static final Log logger = LogFactory.getLog(FAFIndexModelEdit.class);


    /**
     * The three basedata fields register this plugin as F7 listener so beforeF7Select can filter
     * them, fieldname gets a click listener for the field popup, and the tbmain toolbar feeds
     * itemClick.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        ((BasedataEdit) getControl("mulindex")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("muldimension")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("dimension")).addBeforeF7SelectListener(this);

        addClickListeners("fieldname");
        addItemClickListeners("tbmain");
    }

    /**
     * A new model starts with an empty index entry and exactly the two required dimension rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        clearAndResetEntry();
    }

    /**
     * Locks are computed only after binding, because refreshLock reads the saved id, reference
     * state and tablenumberview from the bound data.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshLock();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Adding an index opens the mulindex multi-select list instead of a blank row; the chosen
        // rows arrive later in closedCallBack under the "mulindex" action id.
        if ("newentryindex".equals(operateKey)) {
            // 通过多选F7选择指标，取消默认的新增行
            ((BasedataEdit) getControl("mulindex")).click();
            args.setCancel(true);
        } else if ("newentry".equals(operateKey)) {
            // 通过多选F7选择维度，取消默认的新增行
            Object tablenumberview = getModel().getValue("tablenumberview");
            // A non-blank tablenumberview means the model table exists, so the dimension list is
            // frozen; the default add is cancelled in both branches.
            if (StringUtils.isNotBlank(tablenumberview)) {
                getView().showTipNotification(ResManager.loadKDString("已创建模型表，不允许新增“维度”。", "FAFIndexModelEdit_0", "macc-faf-formplugin"));
            } else {
                ((BasedataEdit) getControl("muldimension")).click();
            }
            args.setCancel(true);
        } else if ("deleteentry".equals(operateKey)) {

            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // Rows 0 and 1 are the required dimensions and cannot be deleted; any negative current
            // row index also lands here and is cancelled.
            if (rowIndex < 2) {
                getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许删除。", "FAFIndexModelEdit_1", "macc-faf-formplugin"));
                args.setCancel(true);
                return;
            }

            // Deleting an optional row is still refused once the model table exists.
            Object tablenumberview = getModel().getValue("tablenumberview");
            if (StringUtils.isNotBlank(tablenumberview)) {
                getView().showTipNotification(ResManager.loadKDString("已创建模型表，不允许删除“维度”。", "FAFIndexModelEdit_2", "macc-faf-formplugin"));
                args.setCancel(true);
            }

        } else if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // Required rows cannot move at all, and row 2 cannot move up because that would swap
            // it into required row 1. Example with rows 0..4: moving row 2 up is refused, moving
            // row 3 up is allowed and makes it row 2.
            if (rowIndex < 2) {
                getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许移动。", "FAFIndexModelEdit_3", "macc-faf-formplugin"));
                args.setCancel(true);
            } else if (rowIndex == 2 && "moveentryup".equals(operateKey)) {
                getView().showTipNotification(ResManager.loadKDString("不允许继续移动。", "FAFIndexModelEdit_4", "macc-faf-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * Runs after every operation because deleting or moving rows shifts indices, and the per-row
     * enable state must follow the new positions.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        refreshLockEntryDimension();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
            String name = e.getProperty().getName();
            ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
            switch (name) {
                case "number":
                    // Codes are kept in lower case, e.g. "IdxModel" is written back as "idxmodel".
                    String number = (String) getModel().getValue("number");
                    number = StringUtils.lowerCase(number);
                    getModel().setValue("number", number);
                    break;
                case "fieldname":
                    // 清空字段名时，同时清空字段编码
                    if (e.getChangeSet() != null && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                        getModel().setValue("fieldnumber", null);
                        refreshLockEntryDimension();
                    }
                    break;
                case "dimension":
                    // The dimension column reacts per row, using the entry's current row.
                    int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    // dimension清空，设置fieldnumber、fieldname为空
                    if (changeDataDTO.getNewValue() == null) {
                        // Clearing the dimension clears both field columns on that row, because
                        // they referred to the old dimension's fields.
                        getModel().setValue("fieldnumber", null, rowIndex);
                        getModel().setValue("fieldname", null, rowIndex);
                    } else {
                        // 必要维度的时候，设置维度默认字段
                        if (rowIndex < 2) {
                            Object pk = getModel().getValue("dimension_id", rowIndex);
                            Dimension dimension = BusinessDynamicFactory.createDimension(pk);
                            AbstractMap.SimpleEntry<String, String> entry = dimension.getDefaultField();
                            if (entry != null) {
                                getModel().setValue("fieldnumber", entry.getKey(), rowIndex);
                                getModel().setValue("fieldname", entry.getValue(), rowIndex);
                            }
                            refreshLockEntryDimension();
                        }
                    }
                    break;
                case "system":
                    // A confirm is shown only when replacing an earlier system, not on the first
                    // selection. The new value stays in the model until the answer, and the
                    // serialized DTO carries the old value to confirmCallBack.
                    if (changeDataDTO.getOldValue() != null) {
                        // 切换分析体系 弹出提示框
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("callbackid_changedata", this);
                        getView().showConfirm(ResManager.loadKDString("切换分析体系会清空已选指标和维度，请确认是否继续操作。", "FAFIndexModelEdit_5", "macc-faf-formplugin"), null,
                                MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null,
                                SerializationUtils.toJsonString(changeDataDTO));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Answers to the system-change confirm: Yes clears both entries, any other result restores
        // the old system; locks are refreshed either way.
        super.confirmCallBack(event);
        try {
            String callBackId = event.getCallBackId();
            if ("callbackid_changedata".equals(callBackId)) {
                String customVaule = event.getCustomVaule();
                // Restores the DTO written into the confirm's custom value, including the old
                // system value in its JSON form.
                ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
                MessageBoxResult result = event.getResult();
                if (MessageBoxResult.Yes.equals(result)) {
                    // 确定（YES）：切换分析体系清空关联的指标和维度
                    if (Objects.equals("system", dto.getPropName())) {
                        clearAndResetEntry();
                    }
                } else {
                    if (Objects.equals("system", dto.getPropName())) {
                        resetToOldValue(dto);
                    }
                }
                refreshLock();
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the viewdata toolbar item is handled, and the base class is not called.
        if (evt.getItemKey().equals("viewdata")) showViewData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = getModel();

        String key = ((Control) evt.getSource()).getKey();
        // Clicking fieldname opens a modal field picker for the current row, passing the current
        // field codes as the preselection and the dimension's available fields as the choices; the
        // result comes back under "dim_fieldselect_popup_callback".
        if (key.equals("fieldname")) {
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_DIMENSION);
            Dimension dimension = BusinessDynamicFactory.createDimension(model.getValue("dimension_id", rowIndex));
            Map<String, String> availableFields = dimension.getAvailableFields();

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("pa_fieldselectpopup");
            parameter.setCaption(ResManager.loadKDString("请选择字段", "FAFIndexModelEdit_6", "macc-faf-formplugin"));
            parameter.setCustomParam("had_selectField", model.getValue("fieldnumber", rowIndex));
            parameter.setCustomParam("param_available_field", availableFields);
            parameter.setCloseCallBack(new CloseCallBack(this, "dim_fieldselect_popup_callback"));
            getView().showForm(parameter);
        }
    }

    /**
     * 指标/维度 F7 过滤
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // All three pickers need an analysis system; getFsystem shows a tip and returns null when
        // none is chosen, and the F7 is then cancelled.
        try {
            String key = evt.getProperty().getName();
            switch (key) {
                case "mulindex": {
                    DynamicObject dy = getFsystem();
                    if (dy == null) {
                        evt.setCancel(true);
                        return;
                    }
                    // Offered indexes must belong to the chosen system, lie within the model's
                    // index scope and not already be in the entry; the close callback routes the
                    // selection to addIndexToEntry.
                    QFilter qFilter = new QFilter("system", "=", dy.getPkValue());
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                    evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getIndexPkIds()));
                    evt.getCustomQFilters().add(new QFilter("id", "in", dynamic.getIndexScopePkIds()));
                    evt.getCustomQFilters().add(qFilter);
                    showF7CloseCallBack(evt);
                    break;
                }
                case "dimension": {
                    DynamicObject dy = getFsystem();
                    if (dy == null) {
                        evt.setCancel(true);
                        return;
                    }
                    evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                    // Dimensions whose number starts with "index_" are never offered as
                    // dimensions.
                    evt.getCustomQFilters().add(new QFilter("number", "not like", "index_%"));
                    int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    // Row 0 accepts only bos_org-sourced dimensions. Row 1 accepts dimension type
                    // "4" or "5", or a bd_period or pa_analysisperiod source; rows 2 and above get
                    // no extra restriction.
                    if (rowIndex == 0) {
                        evt.getCustomQFilters().add(new QFilter("dimensionsource", "=", "bos_org"));
                    } else if (rowIndex == 1) {
                        QFilter or = new QFilter("dimensionsource", "=", "bd_period").or("dimensionsource", "=", "pa_analysisperiod");
                        QFilter qFilter = new QFilter("dimensiontype", "=", "4").or("dimensiontype", "=", "5").or(or);
                        evt.getCustomQFilters().add(qFilter);
                    }
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                    evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                    // Dimensions already present in the entry are excluded, so each dimension can
                    // appear in only one row.
                    evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getDimensionPkIds()));
                    break;
                }
                case "muldimension": {
                    // Same system check as the other cases; here break has the same effect as
                    // return.
                    DynamicObject dy = getFsystem();
                    if (dy == null) {
                        evt.setCancel(true);
                        break;
                    }
                    IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                    evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                    // The multi-select list offers only dimensions in the model's dimension scope
                    // that are not yet in the entry and are not "index_" items.
                    evt.getCustomQFilters().add(new QFilter("id", "in", dynamic.getDimensionScopePkIds()));
                    evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getDimensionPkIds()));
                    evt.getCustomQFilters().add(new QFilter("number", "not like", "index_%"));
                    showF7CloseCallBack(evt);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any failure while building filters cancels the F7, so the list is not opened without
            // its filters.
            evt.setCancel(true);
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Action ids "mulindex" and "muldimension" are the property names that showF7CloseCallBack
        // set as callback ids.
        if (e.getActionId().equals("dim_fieldselect_popup_callback")) {
            if (returnData != null) {
                // The popup returns a map from field code to field name. Values are joined into
                // fieldname and keys into fieldnumber, both iterated from the same map, e.g. {a=A,
                // b=B} gives "A,B" and "a,b".
                Map<String, String> selectFields = (Map<String, String>) FAFUtils.cast(e.getReturnData());
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                getModel().setValue("fieldname", StringUtils.join(selectFields.values().toArray(new String[0]), ','), rowIndex);
                getModel().setValue("fieldnumber", StringUtils.join(selectFields.keySet().toArray(new String[0]), ','), rowIndex);
                refreshLockEntryDimension();
            }
        } else if (e.getActionId().equals("mulindex")) {
            // Only a list selection is accepted; other return data, such as null when the list is
            // closed without choosing, adds nothing.
            if (returnData instanceof ListSelectedRowCollection) {
                addIndexToEntry(((ListSelectedRowCollection) returnData).getPrimaryKeyValues());
            }
        } else if (e.getActionId().equals("muldimension")) {
            if (returnData instanceof ListSelectedRowCollection) {
                addDimensionToEntry(((ListSelectedRowCollection) returnData).getPrimaryKeyValues());
            }
        }
    }

    // F7/弹出多选列表 添加CloseCallBack，选择时同步entry行
    public void showF7CloseCallBack(BeforeF7SelectEvent evt) {
        // Only list-style pickers get the callback; its action id is the property name, and the
        // preselection is emptied so the list opens with nothing checked.
        FormShowParameter fsp = evt.getFormShowParameter();
        if (fsp instanceof ListShowParameter) {
            CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
            fsp.setCloseCallBack(closeCallBack);
            ((ListShowParameter) fsp).setSelectedRows(new Object[]{});
        }
    }

    /**
     * 添加维度到entry
     *
     * @param primaryKeyValues
     */
    private void addDimensionToEntry(Object[] primaryKeyValues) {
        // The business object returns the keys to append; an empty list means nothing is added and
        // no locks change.
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
        List<Object> pkList = dynamic.addDimensionToEntry(primaryKeyValues);
        if (pkList.isEmpty()) return;

        // The rows are filled inside beginInit/endInit, so these setValue calls are made as
        // initialization rather than as user edits.
        getModel().beginInit();
        // batchCreateNewEntryRow returns the new row indexes, and pkList element i goes into row
        // indexArr[i]; each new row also takes the dimension's default field code and name.
        int[] indexArr = getModel().batchCreateNewEntryRow(ENTRY_DIMENSION, pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("dimension", pkList.get(i), indexArr[i]);
            Dimension dimension = BusinessDynamicFactory.createDimension(pkList.get(i));
            AbstractMap.SimpleEntry<String, String> entry = dimension.getDefaultField();
            getModel().setValue("fieldnumber", entry.getKey(), indexArr[i]);
            getModel().setValue("fieldname", entry.getValue(), indexArr[i]);
        }
        getModel().endInit();
        refreshLockEntryDimension();
    }

    /**
     * 添加指标到entry
     *
     * @param primaryKeyValues
     */
    private void addIndexToEntry(Object[] primaryKeyValues) {
        // Index rows are added like dimension rows. Once the index entry has rows,
        // refreshLockEntryDimension disables the dimension column on every row.
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
        List<Object> pkList = dynamic.addIndexToEntry(primaryKeyValues);
        if (pkList.isEmpty()) return;

        getModel().beginInit();
        int[] indexArr = getModel().batchCreateNewEntryRow(ENTRY_INDEX, pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("index", pkList.get(i), indexArr[i]);
        }
        getModel().endInit();
        // Values were set during init, so the index grid is refreshed explicitly to show them.
        getView().updateView(ENTRY_INDEX);
        refreshLockEntryDimension();
    }

    /**
     * Puts the previous system value back after the user declines the switch, with the changed
     * flag cleared so the revert is not counted as an edit.
     */
    private void resetToOldValue(ChangeDataDTO dto) {
        getModel().beginInit();
        getModel().setDataChanged(false);
        Object oldValue = dto.getOldValue();
        // The old value arrives in JSON form: a map means a single basedata value and its "id" is
        // used; a list means multi-basedata, and each element's fbasedataid.id is collected;
        // anything else is set as is.
        if (oldValue instanceof Map) {
            getModel().setValue(dto.getPropName(), ((Map) oldValue).get("id"));
        } else if (oldValue instanceof List) {
            Object[] array = ((List<Map>) oldValue).stream()
                    .map(o -> ((Map) o.get("fbasedataid")).get("id")).toArray();
            getModel().setValue(dto.getPropName(), array);
        } else {
            getModel().setValue(dto.getPropName(), oldValue);
        }
        getModel().endInit();
        // Refreshes the fs_baseinfo area so the restored value is shown.
        getView().updateView("fs_baseinfo");
    }

    /**
     * 清空指标entry,初始化dimension entry
     */
    private void clearAndResetEntry() {
        // Empties both entries and recreates the two required dimension rows, each with a fresh
        // global id and necessitydim "0" and "1".
        getModel().beginInit();
        getModel().deleteEntryData(ENTRY_INDEX);
        getModel().deleteEntryData(ENTRY_DIMENSION);
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("id", new Object[]{DB.genGlobalLongId(), DB.genGlobalLongId()});
        tvs.addField("necessitydim", new Object[]{"0", "1"});
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ENTRY_DIMENSION, tvs);
        getModel().endInit();
        // The dimension grid is refreshed by refreshLockEntryDimension, and updateCache stores the
        // rebuilt model in the page cache.
        getView().updateView(ENTRY_INDEX);
        refreshLockEntryDimension();
        getModel().updateCache();
    }

    private DynamicObject getFsystem() {
        // Returns the chosen analysis system, or shows a tip and returns null when none is set,
        // leaving callers only to cancel.
        DynamicObject dy = (DynamicObject) getModel().getValue("system");
        if (dy == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "FAFIndexModelEdit_7", "macc-faf-formplugin"));
            return null;
        }
        return dy;
    }

    private void refreshLock() {
        // 已保存的数据根据引用情况锁定字段
        Long id = (Long) getModel().getValue("id");
        // An id of 0 means the model is unsaved, so only the row-level locks are applied.
        if (id != 0) {
            Object tablenumberview = getModel().getValue("tablenumberview");
            // A referenced model locks number, system, dimension add/delete and necessitydim on
            // every row (-1), and records "reference" in the page cache. Otherwise an existing
            // model table locks only system, and with neither, system is enabled again.
            if (BaseDataRefrenceHelper.isRefrenced(getView().getEntityId(), id)) {
                // 该数据被引用：锁定“编码”、“分析体系”、维度的“新增”、“删除”按钮以及“必要维度”
                getView().setEnable(Boolean.FALSE, "number", "system");
                getView().setEnable(Boolean.FALSE, "newentry", "deleteentry");
                getView().setEnable(Boolean.FALSE, -1, "necessitydim");
                getPageCache().put("reference", "true"); // 标记数据已被引用
            } else if (StringUtils.isNotBlank(tablenumberview)) {
                // 已创建模型表，“分析体系”不可修改
                getView().setEnable(Boolean.FALSE, "system");
            } else {
                // 未被引用时，放开分析体系
                getView().setEnable(Boolean.TRUE, "system");
            }
        }
        refreshLockEntryDimension();
    }

    /**
     * 按维度类型控制字段是否可编辑；已选指标或非必要维度行锁定维度
     */
    private void refreshLockEntryDimension() {
        // A non-zero index row count locks the dimension column on every row; without indexes only
        // rows 0 and 1 stay selectable. This method only ever disables that column and never
        // re-enables it.
        int indexCount = getModel().getEntryRowCount(ENTRY_INDEX);
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_DIMENSION);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            String dimensionType = entry.getString("dimension.dimensiontype");
            // Field selection is enabled for database-table and auxiliary-data dimension types and
            // disabled for every other type, including rows with no dimension yet.
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
                // 数据库表
                getView().setEnable(Boolean.TRUE, i, "fieldname");
            } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
                // 辅助资料
                getView().setEnable(Boolean.TRUE, i, "fieldname");
            } else {
                // 其他类型不可选择字段
                getView().setEnable(Boolean.FALSE, i, "fieldname");
            }
            // 已经选择指标或非必要维度行
            if (indexCount > 0 || i > 1) {
                // 锁死维度
                getView().setEnable(Boolean.FALSE, i, "dimension");
            }

        }
        // Redraws the dimension grid so enable changes and values set during init become visible.
        getView().updateView(ENTRY_DIMENSION);
    }

    /**
     * 预览
     */
    private void showViewData() {
        // A preview needs a saved model; an unsaved one has a primary key of 0 and gets a tip
        // instead.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue > 0) {
            try {
                IndexModelBusinessDynamic businessDynamic = IndexModelBusinessDynamic.create(getModel().getDataEntity(true));
                // validToUse is called before the report opens; any exception it or later steps
                // throw is shown as a notification, and no report is opened.
                businessDynamic.validToUse();

                ReportShowParameter fsp = new ReportShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setFormId("faf_indexmodelrpt");

                ReportQueryParam param = new ReportQueryParam();
                param.getFilter().addFilterItem("system", businessDynamic.getSystemPkvalue());
                param.getFilter().addFilterItem("indexmodel", businessDynamic.getID());

                // 取期间维度及其默认期间
                Dimension periodField = businessDynamic.getPeriodField();
                // The default period is computed from the model's period dimension, using its base
                // entity and original filter.
                Object nowPrePeriodId = ModelBusinessServiceHelper.getNowPrePeriodId(periodField.getBaseEntityNumber(), periodField.getOriginQFilter(true));
                // The period goes to "period" for accounting periods and "period2" for analysis
                // periods; any other base entity leaves the period filter unset.
                if ("bd_period".equals(periodField.getBaseEntityNumber())) {
                    // 会计期间
                    param.getFilter().addFilterItem("period", nowPrePeriodId);
                } else if ("pa_analysisperiod".equals(periodField.getBaseEntityNumber())) {
                    // 分析期间
                    param.getFilter().addFilterItem("period2", nowPrePeriodId);
                }
                fsp.setQueryParam(param);
                this.getView().showForm(fsp);
            } catch (Exception ex) {
                ViewHelper.showNotification(getView(), "", ex);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先保存指标模型。", "FAFIndexModelEdit_8", "macc-faf-formplugin"));
        }
    }


}
